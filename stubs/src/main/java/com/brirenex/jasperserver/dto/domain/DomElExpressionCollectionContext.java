/*
 * Stand-in for com.brirenex.jasperserver.dto.domain.DomElExpressionCollectionContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.domain;

import java.util.List;

/**
 * Several DomEL expression contexts, checked together.
 */
public class DomElExpressionCollectionContext {
    private List<DomElExpressionContext> expressionContexts;

    public List<DomElExpressionContext> getExpressionContexts() {
        return expressionContexts;
    }

    public DomElExpressionCollectionContext setExpressionContexts(List<DomElExpressionContext> expressionContexts) {
        this.expressionContexts = expressionContexts;
        return this;
    }
}
