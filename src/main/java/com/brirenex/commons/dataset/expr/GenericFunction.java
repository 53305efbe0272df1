package com.brirenex.commons.dataset.expr;

/**
 * A function call, name(args); aggregates and string, date and conversion functions.
 */
public class GenericFunction extends AbstractOperator {

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.FUNCTION;
    }
}
