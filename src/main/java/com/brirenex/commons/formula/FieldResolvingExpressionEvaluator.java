package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;

/**
 * An evaluator whose unknown names are looked up as fields of its field resolver (then of the
 * base evaluator's) and become field variables.
 */
public class FieldResolvingExpressionEvaluator extends ExpressionEvaluator {
    private GenericFieldResolver<Field> fieldResolver;

    public FieldResolvingExpressionEvaluator() {
    }

    public FieldResolvingExpressionEvaluator(ExpressionEvaluator base) {
        super(base);
    }

    public GenericFieldResolver<Field> getFieldResolver() {
        if (fieldResolver == null && getBase() instanceof FieldResolvingExpressionEvaluator) {
            return ((FieldResolvingExpressionEvaluator) getBase()).getFieldResolver();
        }
        return fieldResolver;
    }

    public void setFieldResolver(GenericFieldResolver<Field> fieldResolver) {
        this.fieldResolver = fieldResolver;
    }

    @Override
    public Variable getVariable(String name) {
        Variable v = super.getVariable(name);
        if (v == null) {
            GenericFieldResolver<Field> r = getFieldResolver();
            if (r != null && r.findField(name) != null) {
                v = new FieldVariable(this, name);
                setVariable(v);
            }
        }
        return v;
    }

    /**
     * Also a field of that whole dotted name (the parser looks a dotted name up whole first).
     */
    @Override
    public Variable getExistingVariable(String name) {
        Variable v = super.getExistingVariable(name);
        if (v == null && name.indexOf('.') > 0 && getFieldResolver() != null && getFieldResolver().findField(name) != null) {
            v = new FieldVariable(this, name);
            setVariable(v);
        }
        return v;
    }

    /**
     * A name defined without a value that this evaluator's own resolver knows is a field variable,
     * typed as the field.
     */
    @Override
    public void setVariable(String name, Object value) {
        if (value == null && fieldResolver != null && fieldResolver.findField(name) != null) {
            setVariable(new FieldVariable(this, name));
        } else {
            super.setVariable(name, value);
        }
    }

    @Override
    public ExpressionEvaluator getDerivedEvaluator() {
        return new FieldResolvingExpressionEvaluator(this);
    }
}
