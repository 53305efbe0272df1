/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.AbstractResourceSingleElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;

import java.util.Objects;

/**
 * Single resource: a column, or a calculated field when it has an expression.
 */
public abstract class AbstractResourceSingleElement<T extends AbstractResourceSingleElement<T>> extends ResourceElement<T> {
    private String type;
    private ClientExpressionContainer expression;

    public String getType() {
        return type;
    }

    public T setType(String type) {
        this.type = type;
        return self();
    }

    public ClientExpressionContainer getExpression() {
        return expression;
    }

    public T setExpression(ClientExpressionContainer expression) {
        this.expression = expression;
        return self();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(type, ((AbstractResourceSingleElement<?>) o).type)
                && Objects.equals(expression, ((AbstractResourceSingleElement<?>) o).expression);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(type);
    }
}
