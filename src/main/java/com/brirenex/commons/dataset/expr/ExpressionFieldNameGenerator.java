package com.brirenex.commons.dataset.expr;

/**
 * Names a computed column after its expression: a variable by its plain full name, anything else
 * by its text with every run of other characters than letters and digits made one underscore.
 */
public class ExpressionFieldNameGenerator {

    public String getGeneratedName(Expression expression) {
        if (expression instanceof Variable && !((Variable) expression).isNot()) {
            return ((Variable) expression).getFullName(Variable.QuoteType.NONE);
        }
        String name = expression.toString().replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", "");
        return "_" + name;
    }
}
