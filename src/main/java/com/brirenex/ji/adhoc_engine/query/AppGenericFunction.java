/*
 * Generic function that holds a reference to an expression evaluator; AppExpressionEvaluator
 * attaches itself to such functions, and AppFilter uses the reference to build its literal
 * operands.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.GenericFunction;

public class AppGenericFunction extends GenericFunction {
    private ExpressionEvaluator expressionEvaluator;

    public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
        this.expressionEvaluator = expressionEvaluator;
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        return expressionEvaluator;
    }
}
