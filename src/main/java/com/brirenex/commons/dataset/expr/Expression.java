package com.brirenex.commons.dataset.expr;

import java.io.Serializable;

/**
 * A node of an expression tree. toString gives the expression text that ExpressionEvaluator
 * parses back into an equal tree.
 */
public abstract class Expression implements Serializable, Cloneable {

    public enum ExpressionType {
        LITERAL, VARIABLE, OPERATOR, FUNCTION, COMPARISON, LOGICAL, ARITHMETIC, IN, LIST, RANGE
    }

    private ExpressionEvaluator evaluator;

    public abstract ExpressionType getExpressionType();

    /**
     * The value without any row: literals give their value, variables their stored value, and
     * operators are computed from those.
     */
    public abstract Object getValue();

    public abstract ObjectType getObjectType();

    /**
     * Appends the expression text.
     */
    protected abstract void toString(StringBuilder sb);

    public ExpressionEvaluator getEvaluator() {
        return evaluator;
    }

    public void setEvaluator(ExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * The evaluator if set, otherwise a plain one.
     */
    protected ExpressionEvaluator evaluator() {
        return evaluator != null ? evaluator : ExpressionEvaluator.DEFAULT;
    }

    /**
     * Java class name of the result; throws IllegalArgumentException when the type cannot be
     * determined.
     */
    public String getJavaType() {
        ObjectType type = getObjectType();
        if (type == null || ObjectType.NOT_SUPPORTED.equals(type)) {
            throw new IllegalArgumentException("can't determine the type of expression " + this);
        }
        return type.getDefaultJavaType();
    }

    public boolean isConstantExpression() {
        return ExpressionEvaluator.isConstantExpression(this);
    }

    public boolean isAggregate() {
        return ExpressionEvaluator.isAggregate(this);
    }

    /**
     * The text with each substitution variable replaced by what it stands for (a name such as the
     * resource id of an item, or an expression), and the other variables written by their plain
     * names (no quotes).
     */
    public String toTranslatedString() {
        Expression translated = new ExpressionTransformerImpl(evaluator()) {
            @Override
            protected Expression getVariable(Variable var) {
                Object value = var instanceof SubstitutionVariable ? var.getValue() : null;
                if (value instanceof String) {
                    return new ExpressionEvaluator().getQuotedVariable((String) value).not(var.isNot());
                }
                return value instanceof Expression ? get((Expression) value) : var;
            }
        }.get(this);
        String text = translated.toString();
        for (Variable v : ExpressionEvaluator.getVariables(translated)) {
            text = text.replace(v.getFullName(), v.getFullName(Variable.QuoteType.NONE));
        }
        return text;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        toString(sb);
        return sb.toString();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
