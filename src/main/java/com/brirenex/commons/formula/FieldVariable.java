/*
 * Variable whose Java and object types come from the field that its full unquoted name resolves
 * to. The resolver is fetched from the evaluator on every call, so the result follows the
 * resolver's current state.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Variable;

/**
 * A variable standing for a field the evaluator's field resolver knows; its type is the field's.
 */
public class FieldVariable extends Variable {

    public FieldVariable(FieldResolvingExpressionEvaluator evaluator, String name) {
        super(name);
        setEvaluator(evaluator);
    }

    public Field getField() {
        GenericFieldResolver<Field> r = ((FieldResolvingExpressionEvaluator) getEvaluator()).getFieldResolver();
        // With no resolver, or an unknown name, this returns null, and the overrides below fall
        // back to Variable's own typing.
        return r == null ? null : r.findField(getFullName(QuoteType.NONE));
    }

    @Override
    public String getJavaType() {
        Field f = getField();
        // The field's type is used even when it is null, unless the variable has a value
        // expression.
        if (f != null && (f.getType() != null || getValueExpression() == null)) return f.getType();
        return super.getJavaType();
    }

    @Override
    public ObjectType getObjectType() {
        Field f = getField();
        if (f != null && f.getType() != null) return getEvaluator().getObjectType(f.getType());
        return super.getObjectType();
    }
}
