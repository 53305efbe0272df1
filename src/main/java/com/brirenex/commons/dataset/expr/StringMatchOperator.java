package com.brirenex.commons.dataset.expr;

/**
 * startsWith, endsWith, contains: (string, pattern).
 */
public class StringMatchOperator extends GenericFunction {

    @Override
    public ObjectType getObjectType() {
        return ObjectType.BOOLEAN;
    }
}
