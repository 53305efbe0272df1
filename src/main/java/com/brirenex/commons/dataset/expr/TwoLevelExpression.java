package com.brirenex.commons.dataset.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An expression split in two: base expressions (computed by the base query, each under a
 * generated variable name), groups the base query groups by, and the top expression computed
 * from the base results.
 */
public class TwoLevelExpression {
    private final Expression expression;
    private Expression topExpression;
    private final Map<String, Expression> baseExpressions = new LinkedHashMap<String, Expression>();
    private final Map<String, Expression> groupExpressions = new LinkedHashMap<String, Expression>();
    private final ExpressionFieldNameGenerator names = new ExpressionFieldNameGenerator();

    public TwoLevelExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    public Expression getTopExpression() {
        return topExpression;
    }

    public void setTopExpression(Expression topExpression) {
        this.topExpression = topExpression;
    }

    /**
     * Adds a base expression and returns the variable name the top expression reads it by.
     */
    public String addBaseExpression(Expression base) {
        String name = names.getGeneratedName(base);
        baseExpressions.put(name, base);
        return name;
    }

    public String addGroupExpression(Expression group) {
        String name = names.getGeneratedName(group);
        groupExpressions.put(name, group);
        return name;
    }

    public Set<String> getBaseVariableNames() {
        return baseExpressions.keySet();
    }

    public Expression getBaseExpression(String name) {
        return baseExpressions.get(name);
    }

    public Set<String> getGroupNames() {
        return groupExpressions.keySet();
    }

    public Expression getGroupExpression(String name) {
        return groupExpressions.get(name);
    }

    /**
     * True when the top expression reads the base results only: no field is left outside an
     * aggregate, so the whole expression can be pushed down.
     */
    public boolean isComplete() {
        return topExpression != null && groupExpressions.isEmpty();
    }
}
