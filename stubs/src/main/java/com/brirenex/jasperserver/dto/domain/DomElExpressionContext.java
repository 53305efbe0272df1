/*
 * Stand-in for com.brirenex.jasperserver.dto.domain.DomElExpressionContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.domain;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;

/**
 * A DomEL expression with the context to check it against; after the check it tells whether the expression is an
 * aggregate and its result type.
 */
public class DomElExpressionContext extends DomElContext {
    private ClientExpressionContainer expression;

    public ClientExpressionContainer getExpression() {
        return expression;
    }

    public DomElExpressionContext setExpression(ClientExpressionContainer expression) {
        this.expression = expression;
        return this;
    }

    @Override
    public String toString() {
        return "DomElExpressionContext{expression=" + expression + ", variables=" + getVariables()
                + ", resultType=" + getResultType() + ", aggregate=" + getAggregate() + "}";
    }
}
