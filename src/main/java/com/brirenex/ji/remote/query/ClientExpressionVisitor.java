/*
 * Generic walker over a client expression tree that subclasses extend to act on particular node
 * types. The visit(ClientExpression) entry point picks the matching overload by runtime type, and
 * each default composite overload feeds its operands back through that entry point, so the whole
 * tree is walked depth-first, operands in list order. Every default returns absent and child
 * results are discarded, so any value a subclass wants must be gathered in its own state or
 * returned by its own overrides. An override that still wants to reach the children should call
 * the super method.
 */
package com.brirenex.ji.remote.query;

import com.google.common.base.Optional;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientVariable;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientComparison;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientFunction;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientLogical;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientOperation;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientAdd;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientDivide;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientMultiply;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientPercentRatio;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientSubtract;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientAnd;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientNot;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientOr;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.membership.ClientIn;

import java.util.List;

import static com.google.common.base.Optional.absent;

/**
 *  Visitor for ClientAST
 *
 */
public abstract class ClientExpressionVisitor<T>{


    /**
     * The first matching instanceof check wins, so branch order decides which overload handles a
     * node that fits more than one type; a node matching none is not walked and gives absent. Each
     * cast makes the call bind to the specific overload, so an override there is reached.
     */
    public Optional<T> visit(ClientExpression expression){
        Optional<T> result = absent();
        if (expression instanceof ClientAdd) {
            result = this.visit((ClientAdd) expression);
        }else if(expression instanceof ClientSubtract){
            result = this.visit((ClientSubtract) expression);
        }else if(expression instanceof ClientDivide){
            result = this.visit((ClientDivide) expression);
        }else if(expression instanceof ClientMultiply){
            result = this.visit((ClientMultiply) expression);
        }else if(expression instanceof ClientPercentRatio){
            result = this.visit((ClientPercentRatio) expression);
        }else if(expression instanceof ClientComparison){
            result = this.visit((ClientComparison) expression);
        }else if(expression instanceof ClientFunction){
            result = this.visit((ClientFunction) expression);
        }else if(expression instanceof ClientIn){
            result = this.visit((ClientIn) expression);
        }else if(expression instanceof ClientVariable){
            result = this.visit((ClientVariable) expression);
        }else if(expression instanceof ClientLiteral){
            result = this.visit((ClientLiteral) expression);
        }else if(expression instanceof ClientNot){
            result = this.visit((ClientNot) expression);
        }else if (expression instanceof ClientAnd) {
            result = this.visit((ClientAnd) expression);
        }  else if(expression instanceof ClientOr){
            result = this.visit((ClientOr) expression);
        } else if (expression instanceof ClientLogical) {
            result = this.visit((ClientLogical) expression);
        }

        return result;
    }

    /**
     * Visits each element in index order through the dispatching entry point and drops the
     * results, so the return is always absent; a null list throws NullPointerException on size().
     */
    public Optional<List<T>> visit(List<ClientExpression> expressions){
        for(int i=0; i< expressions.size();i++)visit(expressions.get(i));
        return absent();
    }

    public Optional<T> visit(ClientAnd operator) {
        visit(operator.getOperands());
        return absent();
    }

    public Optional<T> visit(ClientOr operator) {
        visit(operator.getOperands());
        return absent();
    }

    public Optional<T> visit(ClientNot clientExpr){
        // The cast binds this call to the dispatching overload, so the operand is routed by its
        // runtime type.
        visit((ClientExpression) clientExpr.getOperand());
        return absent();
    }

    /**
     * A null or empty operand list visits nothing. NOT visits only the first operand; any other
     * operator visits at most the first two, so with three operands the third is skipped.
     */
    public Optional<T> visit(ClientLogical operator){
        List<ClientExpression> operands = operator.getOperands();
        if (operands != null && !operands.isEmpty()){
            if(operator.getOperator()==ClientOperation.NOT){
                visit(operands.get(0));
            }else {
                visit(operands.get(0));
                if (operands.size() > 1) {
                    visit(operands.get(1));
                }
            }
        }
        return absent();
    }

    public Optional<T> visit(ClientComparison comparison){
        visit(comparison.getOperands());
        return absent();
    }

    public Optional<T> visit(ClientFunction function){
        visit(function.getOperands());
        return absent();
    }

    /**
     * Leaf node with no children to walk; subclasses override this to act on variables.
     */
    public Optional<T> visit(ClientVariable variable){
        return absent();
    }


    public Optional<T> visit(ClientIn in){
        visit(in.getOperands());
        return absent();
    }

    public Optional<T> visit(ClientAdd addition){
        visit(addition.getOperands());
        return absent();
    }

    public Optional<T> visit(ClientSubtract difference){
        visit(difference.getOperands());
        return absent();
    }

    public Optional<T> visit(ClientDivide division){
        visit(division.getOperands());
        return absent();
    }

    public Optional<T> visit(ClientMultiply multiplication){
        visit(multiplication.getOperands());
        return absent();
    }


    public Optional<T> visit(ClientPercentRatio percent){
        visit(percent.getOperands());
        return absent();
    }

    /**
     * Leaf node with no children; the default does nothing.
     */
    public Optional<T> visit(ClientLiteral literal){
        return absent();
    }

}
