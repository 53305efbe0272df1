package com.brirenex.commons.dataset.expr;

/**
 * A query parameter. Its value is the parameter value as an expression (a literal, list or
 * range), replaced into the tree by ExpressionEvaluator.replaceParameters.
 */
public class ParameterVariable extends SubstitutionVariable {
    private String type;

    public ParameterVariable(String name, Expression value) {
        super(name, value);
    }

    public ParameterVariable(String name, Expression value, String type) {
        this(name, value);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public ObjectType getObjectType() {
        if (type != null) return evaluator().getObjectType(type);
        return super.getObjectType();
    }

    @Override
    public String getJavaType() {
        return type != null ? type : super.getJavaType();
    }
}
