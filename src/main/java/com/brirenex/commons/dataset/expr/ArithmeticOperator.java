package com.brirenex.commons.dataset.expr;

/**
 * add (+), subtract (-), multiply (*), divide (/), percentRatio (%: 100 * a / b).
 */
public class ArithmeticOperator extends AbstractOperator {

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.ARITHMETIC;
    }

    /**
     * Decimal for divide and percentRatio; otherwise the widest operand type.
     */
    @Override
    public ObjectType getObjectType() {
        if ("divide".equals(getName()) || "percentRatio".equals(getName())) return ObjectType.DECIMAL;
        return super.getObjectType();
    }
}
