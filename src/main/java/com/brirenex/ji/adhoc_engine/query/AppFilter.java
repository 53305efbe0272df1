/*
 * Filter function whose operands are positional: operand 0 holds the id, operand 1 holds the
 * hint's enum name, and operand 2 holds the filter expression. The id and hint are stored as
 * string literals built by the attached evaluator when one is set, and built directly otherwise.
 * Each setter replaces its slot when it exists and appends otherwise, so on a fresh filter they
 * must be called in the order id, hint, expression.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.ji.adhoc_engine.query.filter.Hint;

public class AppFilter extends AppGenericFunction {
    public AppFilter() {
        super();
    }

    /**
     * The evaluator is set before the id so that the id literal is created through the evaluator's
     * getString.
     */
    public AppFilter(ExpressionEvaluator expressionEvaluator, String id) {
        this();
        setExpressionEvaluator(expressionEvaluator);
        setId(id);
    }

    public AppFilter(ExpressionEvaluator expressionEvaluator, String id, Hint hint) {
        this();
        setExpressionEvaluator(expressionEvaluator);
        setId(id);
        setHint(hint);
    }

    public boolean isAnyAry() {
        return false;
    }

    public boolean isBinary() {
        return true;
    }

    public boolean isUnary() {
        return false;
    }

    public Expression.ExpressionType getExpressionType() {
        return Expression.ExpressionType.FUNCTION;
    }

    @Override
    public String toBaseString() {
       return super.toBaseString();
    }

    /**
     * Expects at least one operand, because it reads index 0 directly; it returns null when that
     * literal or its value is null.
     */
    public String getId() {
        Expression idLiteral = getOperands().get(0);
        return idLiteral != null && idLiteral.getValue() != null ? idLiteral.getValue().toString() : null;
    }

    public void setId(String id) {
        ExpressionEvaluator expressionEvaluator = getExpressionEvaluator();
        Expression idLiteral = expressionEvaluator == null ? new Literal(id, ObjectType.STRING) : expressionEvaluator.getString(id);

        if (getOperandCount() > 0) {
            setOperand(0, idLiteral);
        } else {
            addOperand(idLiteral);
        }
    }

    /**
     * The stored text is converted with Hint.valueOf, so it must match an enum constant name
     * exactly, or an IllegalArgumentException is thrown.
     */
    public Hint getHint() {
        if (getOperandCount() < 2) return null;

        Expression hintLiteral = getOperands().get(1);
        if (hintLiteral != null && hintLiteral.getValue() != null) {
            return Hint.valueOf(hintLiteral.getValue().toString());
        } else {
            return null;
        }
    }

    /**
     * The hint must be non-null, since name() is called on it. With only the id present (count 1),
     * the hint is appended at index 1; on an empty filter, it would land at index 0, where getId
     * reads.
     */
    public void setHint(Hint hint) {
        Expression hintLiteral = null;
        ExpressionEvaluator expressionEvaluator = getExpressionEvaluator();
        if (expressionEvaluator == null) {
            hintLiteral = new Literal(hint.name(), ObjectType.STRING);
        } else {
           hintLiteral = expressionEvaluator.getString(hint.name());
        }

        if (getOperandCount() > 1) {
            setOperand(1, hintLiteral);
        } else {
            addOperand(hintLiteral);
        }

    }

    public Expression getExpression() {
        if (getOperandCount() < 3) return null;

        return getOperands().get(2);
    }

    /**
     * Replaces slot 2 when there are more than two operands; otherwise it appends, which reaches
     * index 2 only when the id and hint are already present.
     */
    public void setExpression(Expression expression) {
        if (getOperandCount() > 2) {
            setOperand(2, expression);
        } else {
            addOperand(expression);
        }
    }


}
