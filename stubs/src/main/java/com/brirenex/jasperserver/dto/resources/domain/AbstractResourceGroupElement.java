/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.AbstractResourceGroupElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;

import java.util.List;
import java.util.Objects;

/**
 * Resource group: child elements and an optional filter expression.
 */
public abstract class AbstractResourceGroupElement<T extends AbstractResourceGroupElement<T>> extends ResourceElement<T>
        implements GroupElement<T, SchemaElement> {
    private List<SchemaElement> elements;
    private ClientExpressionContainer filterExpression;

    @Override
    public List<SchemaElement> getElements() {
        return elements;
    }

    /** The given list itself is kept, so later additions to it show in this group. */
    @Override
    @SuppressWarnings("unchecked")
    public T setElements(List<? extends SchemaElement> elements) {
        this.elements = (List<SchemaElement>) elements;
        return self();
    }

    public ClientExpressionContainer getFilterExpression() {
        return filterExpression;
    }

    public T setFilterExpression(ClientExpressionContainer filterExpression) {
        this.filterExpression = filterExpression;
        return self();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(elements, ((AbstractResourceGroupElement<?>) o).elements)
                && Objects.equals(filterExpression, ((AbstractResourceGroupElement<?>) o).filterExpression);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(elements);
    }
}
