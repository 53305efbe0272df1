/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.ResourceElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import java.util.Objects;

/**
 * Element of the schema resources: may name its source (table, schema or column) in the data source.
 */
public abstract class ResourceElement<T extends ResourceElement<T>> extends SchemaElement<T> {
    private String sourceName;

    public String getSourceName() {
        return sourceName;
    }

    public T setSourceName(String sourceName) {
        this.sourceName = sourceName;
        return self();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(sourceName, ((ResourceElement<?>) o).sourceName);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(sourceName);
    }
}
