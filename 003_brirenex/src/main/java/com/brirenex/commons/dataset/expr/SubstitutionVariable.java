package com.brirenex.commons.dataset.expr;

/**
 * A variable standing for something substituted when the expression is used: another variable
 * name (a String), a map of child values, an expression, or any other value.
 */
public class SubstitutionVariable extends Variable {

    public SubstitutionVariable(String name, Object value) {
        super(name);
        setValue(value);
    }

    @Override
    public ObjectType getObjectType() {
        Object v = getValue();
        if (v instanceof Expression) return ((Expression) v).getObjectType();
        return super.getObjectType();
    }
}
