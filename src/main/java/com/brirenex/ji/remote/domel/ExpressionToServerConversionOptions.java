/*
 * Holds the two optional inputs for turning expression text into a server expression: a context
 * describing variables and checks, and an evaluator to reuse. Setters return this so calls can be
 * chained; when no evaluator is set, the converter builds one from the context.
 */
package com.brirenex.ji.remote.domel;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.jasperserver.dto.domain.DomElContext;

public class ExpressionToServerConversionOptions {
    private DomElContext domElContext;
    private ExpressionEvaluator expressionEvaluator;

    public DomElContext getDomElContext() {
        return domElContext;
    }

    public ExpressionToServerConversionOptions setDomElContext(DomElContext domElContext) {
        this.domElContext = domElContext;
        return this;
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        return expressionEvaluator;
    }

    public ExpressionToServerConversionOptions setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
        this.expressionEvaluator = expressionEvaluator;
        return this;
    }
}
