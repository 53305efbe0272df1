/*
 * Translates a parsed server expression tree into the client DTO tree, recursing through operands.
 * toClient converts once and packs the result into a container as a string, an object, or both,
 * defaulting to both when no mode is given. convert dispatches on the node's runtime type, builds
 * the matching client node and copies parentheses flags. Finally it wraps operators or variables
 * flagged as negated in a not node. A null input, or a node matched by no branch, produces null.
 */
package com.brirenex.ji.remote.domel;

import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.ArithmeticOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientList;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientVariable;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientDate;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientComparison;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientFunction;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientLogical;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientOperation;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientAdd;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientDivide;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientMultiply;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientPercentRatio;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientSubtract;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientNot;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.membership.ClientIn;
import com.brirenex.jasperserver.dto.adhoc.query.el.range.ClientRange;
import com.brirenex.jasperserver.dto.adhoc.query.el.range.ClientRangeBoundary;
import com.brirenex.ji.remote.converter.ClientLiteralFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.ReadableDateTime;
import org.springframework.stereotype.Service;

@Service
public class ExpressionToClientConverter implements ToClientConverter<Expression, ClientExpressionContainer, ExpressionToClientConverter.Mode> {
    @Override
    public ClientExpressionContainer toClient(Expression expression, Mode mode) {
        // A null expression yields a null container, not an empty one.
        if (expression == null) return null;
        ClientExpression clientExpression = convert(expression);
        // A null mode falls back to STRING_OBJECT, so callers passing null receive both forms.
        mode = mode == null ? Mode.STRING_OBJECT : mode;
        ClientExpressionContainer result = new ClientExpressionContainer();
        switch (mode){
            case STRING: result.setString(clientExpression.toString());break;
            case OBJECT: result.setObject(clientExpression);break;
            case STRING_OBJECT: result.setObject(clientExpression).setString(clientExpression.toString());break;
        }
        return result;
    }

    /**
     * The branches are exclusive and tried top to bottom, so a node matching more than one type
     * takes the first match; DateLiteral is tested before Literal.
     */
    protected ClientExpression convert(Expression expression) {
        if (expression == null) return  null;
        ClientExpression result = null;
        if (expression instanceof ComparisonOperator) {
            ComparisonOperator comparison = (ComparisonOperator)expression;
            // The comparison name is passed to the factory, which picks the client comparison
            // kind; the operands go through the list overload.
            result = ClientComparison.createComparison(comparison.getName(), convert(comparison.getOperands()));
            ((ClientComparison)result).setParen(((ComparisonOperator) expression).isParen());
        } else if (expression instanceof GenericFunction) {
            GenericFunction function = (GenericFunction)expression;
            result = new ClientFunction(function.getName(), convert(function.getOperands()));
        } else if (expression instanceof Variable) {
            result = new ClientVariable(((Variable)expression).getFullName());
        } else if (expression instanceof DateLiteral) {
            Object value = expression.getValue();
            Date date;
            // Joda date-times are turned into a DateTime and then a java.util.Date, and plain
            // Dates are used as they are. Any other value type fails with
            // IllegalArgumentException, and a null value fails when its class is read.
            if (value instanceof ReadableDateTime) {
                date = ((ReadableDateTime)value).toDateTime().toDate();
            } else if (value instanceof Date) {
                date = (Date) value;
            } else {
                throw new IllegalArgumentException("Unsupported value type [" + value.getClass().getName() + "] for DateLiteral");
            }
            result = new ClientDate(date);
        } else if (expression instanceof Literal) {
            // Other literals are mapped by value type through the literal factory.
            result = ClientLiteralFactory.createLiteral(expression.getValue());
        } else if (expression instanceof LogicalOperator) {
            LogicalOperator logical = (LogicalOperator)expression;

            List<Expression> logicalOperands = logical.getOperands();
            // A missing or empty operand list leaves result null, so the negation step below is
            // skipped and null is returned.
            if (logicalOperands == null || logicalOperands.isEmpty()) {
            } else if (logicalOperands.size() == 1) {
                // A single operand is returned as its own conversion, with no logical node around
                // it.
                result = convert(logicalOperands.get(0));
            } else if (logicalOperands.size() == 2) {
                result = ClientLogical.createLogical(logical.getName(), convert(logical.getOperands()), ((LogicalOperator) expression).isParen());
            }  else if (logicalOperands.size() >= 3) {
                // fold the first two operands together, then combine with the rest converted recursively
                ClientLogical lhs = ClientLogical.createLogical(logical.getName(), convert(logical.getOperands().subList(0, 2)));
                // Worked example: for operator "and" over a, b, c, d, e, the left side is
                // and(a,b). The rest c, d, e recurse to and(and(c,d), e), giving and(and(a,b),
                // and(and(c,d), e)).
                LogicalOperator reducedLogical = new LogicalOperator();
                reducedLogical.setName(logical.getName());
                reducedLogical.setOperands(logicalOperands.subList(2, logicalOperands.size()));
                ClientExpression rhs = convert(reducedLogical);
                List<ClientExpression> clientOperands = new ArrayList<ClientExpression>();
                clientOperands.add(lhs);
                clientOperands.add(rhs);
                // The original paren flag is applied only to this outer node; the inner left pair
                // is built without one.
                result = ClientLogical.createLogical(logical.getName(), clientOperands, logical.isParen());
            }
        } else if (expression instanceof ExpressionList) {
            ExpressionList expressionList = (ExpressionList) expression;
            List<ClientExpression> clientExpressions = new ArrayList<ClientExpression>();
            // Members are converted in order, so list positions are kept; a member that converts
            // to null stays in the list as a null entry.
            for (Expression member : expressionList.getMembers()) {
                clientExpressions.add(convert(member));
            }
            result = new ClientList(clientExpressions);
        } else if (expression instanceof In) {
            In inExpr = (In)expression;
            // Both sides of the membership test are converted independently, and the paren flag is
            // copied onto the new node.
            result = new ClientIn(convert(inExpr.getLHS()), convert(inExpr.getRHS())).setParen(inExpr.isParen());
        } else if (expression instanceof Range) {
            Range range = (Range) expression;
            ClientExpression start = convert(range.getStart());
            ClientExpression end = convert(range.getEnd());
            //TODO do we have currently "inclusive" property on domel side?
            result = new ClientRange().setStart(new ClientRangeBoundary(start)).setEnd(new ClientRangeBoundary(end));
        } else if (expression instanceof ArithmeticOperator) {
            ArithmeticOperator arithmeticOperator = (ArithmeticOperator) expression;
            List<ClientExpression> clientOperands = convert(arithmeticOperator.getOperands());

            // The server operator name is mapped to a client operation kind. Only the five
            // arithmetic kinds below are built; any other kind fails with an
            // IllegalArgumentException naming it.
            ClientOperation clientOperation = ClientOperation.fromDomElOperator(arithmeticOperator.getName());
            boolean paren = ((ArithmeticOperator)expression).isParen();
            switch (clientOperation) {
                case MULTIPLY:
                    // Each case sets the operands and then the paren flag; the cast is needed
                    // because setOperands does not return the concrete class.
                    result = ((ClientMultiply)new ClientMultiply().setOperands(clientOperands)).setParen(paren);
                    break;
                case ADD:
                    result = ((ClientAdd)new ClientAdd().setOperands(clientOperands)).setParen(paren);
                    break;
                case SUBTRACT:
                    result = ((ClientSubtract)new ClientSubtract().setOperands(clientOperands)).setParen(paren);
                    break;
                case PERCENT_FIELD_RATIO:
                    result = ((ClientPercentRatio)new ClientPercentRatio().setOperands(clientOperands)).setParen(paren);
                    break;
                case DIVIDE:
                    result = ((ClientDivide)new ClientDivide().setOperands(clientOperands)).setParen(paren);
                    break;
                default:
                    throw new IllegalArgumentException("Operation type \"" + clientOperation.getName() + "\" isn't supported");
            }
        }
        // Negation is applied last, on top of the node already built, so a negated comparison
        // becomes not(comparison) rather than a changed comparison.
        if (result != null) {
            if (expression instanceof AbstractOperator && ((AbstractOperator)expression).isNot()) {
                result = new ClientNot(result);
            } else if (expression instanceof Variable && ((Variable) expression).isNot()) {
                // For a negated variable, a new variable is built from the same full name and
                // placed inside the not node.
                ClientVariable var = new ClientVariable(((Variable) expression).getFullName());
                result = new ClientNot(var);
            }
        }
        return result;
    }

    /**
     * This list overload never returns null: a null list gives an empty list, so constructors
     * taking operands always receive a list.
     */
    protected List<ClientExpression> convert(List<Expression> list) {
        List<ClientExpression> expressions = new ArrayList<ClientExpression>();
        if (list != null) {
            for (Expression expression : list) {
                expressions.add(convert(expression));
            }
        }
        return expressions;
    }

    public String getClientResourceType() {
        return ClientExpressionContainer.class.getName();
    }

    /**
     * STRING fills only the text form, OBJECT only the tree, and STRING_OBJECT both, built from
     * the same converted tree.
     */
    public enum Mode{
        STRING, OBJECT, STRING_OBJECT
    }
}
