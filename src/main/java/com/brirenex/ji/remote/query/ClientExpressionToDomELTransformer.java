package com.brirenex.ji.remote.query;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientOperator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientVariable;
import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientFunction;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientAdd;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientDivide;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientMultiply;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientPercentRatio;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientSubtract;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;

import java.util.HashMap;
import java.util.Map;

/**
 * Transformer that transforms an instance of {@link ClientExpression}
 * into the equivalent domain model expression
 * represented by the provided {@link AppExpressionEvaluator}
 *
 */
public class ClientExpressionToDomELTransformer extends ClientELVisitorAdapter {

    private static final String DECIMAL_SEPARATOR = ".";

    /**
     * One result per visited node, read back by parent nodes. Keys follow ClientExpression
     * equals/hashCode, so equal subtrees share one entry.
     */
    private Map<ClientExpression, Expression> expressions = new HashMap<ClientExpression, Expression>();

    private AppExpressionEvaluator evaluator;

    public ClientExpressionToDomELTransformer(AppExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * Runs the visitor over the whole tree and returns the root's result. The result is null if
     * nothing was stored for the root's node type, or if the root is a null literal.
     */
    public static Expression transformUsing(AppExpressionEvaluator evaluator, ClientExpression expression) {
        ClientExpressionToDomELTransformer transformer = new ClientExpressionToDomELTransformer(evaluator);
        expression.accept(transformer);
        return transformer.getExpression(expression);
    }

    /**
     * Returns the corresponding domain model expression that was transformed from
     * the provided client expression
     * @param expression - client expression key
     * @return the corresponding domain model expression
     */
    public Expression getExpression(ClientExpression expression) {
        return expressions.get(expression);
    }

    /**
     * Creates and returns a domain model expression from the provided client expression
     * using the given string representation of the operator
     * @param operation - string representation of the math operator
     * @param expression - client expression to be transformed
     * @return the created domain model expression
     */
    protected Expression arithmetic(String operation, ClientOperator expression) {
        // Operands must already be visited, since their results are read from the map here. An
        // unvisited operand passes null to getOperator. Only the first two operands are used, and
        // fewer than two fails on get(1).
        Expression lhs = expressions.get(expression.getOperands().get(0));
        Expression rhs = expressions.get(expression.getOperands().get(1));
        return evaluator.getOperator(operation, lhs, rhs);
    }

    /**
     * Visitor method for an arithmetic addition of two values
     *
     */
    @Override
    public void visit(ClientAdd expression) {
        expressions.put(expression, arithmetic("add", expression));
    }

    /**
     * Visitor method for an arithmetic subtraction of two values
     *
     */
    @Override
    public void visit(ClientSubtract expression) {
        expressions.put(expression, arithmetic("subtract", expression));
    }

    /**
     * Visitor method for an arithmetic division of two values
     *
     */
    @Override
    public void visit(ClientDivide expression) {
        expressions.put(expression, arithmetic("divide", expression));
    }

    /**
     * Visitor method for an arithmetic multiplication of two values
     *
     */
    @Override
    public void visit(ClientMultiply expression) {
        expressions.put(expression, arithmetic("multiply", expression));
    }

    /**
     * Visitor method for a percentage ratio (a/b)*100.
     *
     * @param expression - ratio expression
     */
    @Override
    public void visit(ClientPercentRatio expression) {
        expressions.put(expression, arithmetic("percentRatio", expression));
    }

    /* ======================================================================================
     * Visitor pattern methods for Leafs
     * ====================================================================================== */

    /**
     * Visitor method for literal values
     */
    @Override
    public void visit(ClientLiteral expression) {
        Object value = expression.getValue();
        if (value == null) {
            // A null literal is stored as a null mapping. A parent then receives null for this
            // operand, which looks the same as an operand that was never visited.
            expressions.put(expression, null);
        } else {
            expressions.put(expression, evaluator.getLiteral(value));
        }
    }

    /**
     * Visitor method for a value that is represented by a variable
     */
    @Override
    public void visit(ClientVariable expression) {
        String name = expression.getName();
        com.brirenex.commons.dataset.expr.Variable var = evaluator.getVariable(name);
        // Names the evaluator does not know are parsed instead. The cast fails with
        // ClassCastException if the parse does not yield a Variable.
        if (var == null) {
            var = (com.brirenex.commons.dataset.expr.Variable) evaluator.parseExpression(name);
        }
        expressions.put(expression, var);
    }

    @Override
    public void visit(ClientFunction expression) {
        // The operator found for the function name must be a GenericFunction, or the cast fails.
        // Operands are added in their original order and must already be in the map.
        GenericFunction domELFunction = (GenericFunction) evaluator.getOperator(expression.getFunctionName());
        // add all the operands to the function's operands list
        for (int i=0; i < expression.getOperands().size(); i++) {
            ClientExpression operand = expression.getOperands().get(i);
            domELFunction.addOperand(expressions.get(operand));
        }
        // register the function expression for this node
        expressions.put(expression, domELFunction);
    }
}
