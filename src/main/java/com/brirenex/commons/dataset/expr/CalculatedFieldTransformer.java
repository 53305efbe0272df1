package com.brirenex.commons.dataset.expr;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Expands calculated fields: each variable the lookup knows is replaced by its expression, itself
 * expanded. A field that refers back to itself is an error. getVariables then lists the
 * variables that were left (the base fields).
 */
public class CalculatedFieldTransformer extends ExpressionTransformerImpl {

    /**
     * The expression of a calculated field, or null for a plain field.
     */
    public interface ExpressionLookup {
        Expression lookupExpression(Variable v);
    }

    private final ExpressionLookup lookup;
    private final Set<Variable> variables = new LinkedHashSet<Variable>();
    private final Set<String> expanding = new LinkedHashSet<String>();

    public CalculatedFieldTransformer(ExpressionEvaluator evaluator, ExpressionLookup lookup) {
        super(evaluator);
        this.lookup = lookup;
    }

    public Set<Variable> getVariables() {
        return variables;
    }

    @Override
    protected Expression getVariable(Variable var) {
        Expression e = lookup.lookupExpression(var);
        if (e == null || e == var) {
            variables.add(var);
            return var;
        }
        String name = var.getFullName();
        if (!expanding.add(name)) {
            throw new IllegalArgumentException(new FieldException(FieldException.Type.CIRCULAR_REFERENCE, name, e));
        }
        try {
            Expression expanded = get((Expression) e.clone());
            if (expanded instanceof Operator && !(expanded instanceof GenericFunction)) ((Operator) expanded).setParen(true);
            if (var.isNot() && expanded instanceof Operator) ((Operator) expanded).setNot(!((Operator) expanded).isNot());
            return expanded;
        } finally {
            expanding.remove(name);
        }
    }
}
