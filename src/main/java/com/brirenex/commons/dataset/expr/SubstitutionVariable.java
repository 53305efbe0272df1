package com.brirenex.commons.dataset.expr;

import java.util.Map;

/**
 * A variable standing for something substituted when the expression is used: another variable
 * name (a String), a map of child values, an expression, or any other value.
 */
public class SubstitutionVariable extends Variable {

    public SubstitutionVariable(String name, Object value) {
        super(name);
        setValue(value);
    }

    /**
     * With a map value, the child of that name stands for the map's entry (nested maps give
     * nested children).
     */
    @Override
    public Expression getProperty(String name) {
        Expression p = super.getProperty(name);
        if (p == null && getValue() instanceof Map && ((Map<?, ?>) getValue()).containsKey(name)) {
            SubstitutionVariable child = new SubstitutionVariable(name, ((Map<?, ?>) getValue()).get(name));
            setProperty(child);
            p = child;
        }
        return p;
    }

    @Override
    public ObjectType getObjectType() {
        Object v = getValue();
        if (v instanceof Expression) return ((Expression) v).getObjectType();
        return super.getObjectType();
    }
}
