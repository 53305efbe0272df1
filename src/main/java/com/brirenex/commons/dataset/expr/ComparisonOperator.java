package com.brirenex.commons.dataset.expr;

/**
 * equals (==), notEqual (!=), less (<), lessOrEqual (<=), greater (>), greaterOrEqual (>=).
 * With ignoreNull set, generated SQL does not add null handling for notEqual.
 */
public class ComparisonOperator extends AbstractOperator {
    private boolean ignoreNull;

    public boolean isIgnoreNull() {
        return ignoreNull;
    }

    public void setIgnoreNull(boolean ignoreNull) {
        this.ignoreNull = ignoreNull;
    }

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.COMPARISON;
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.BOOLEAN;
    }
}
