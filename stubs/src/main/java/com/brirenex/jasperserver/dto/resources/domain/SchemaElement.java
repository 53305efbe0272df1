/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.SchemaElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * Named element of a domain schema. In JSON each element is wrapped in an object keyed by its kind.
 *
 * @param <T> the concrete type, returned by the fluent setters
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ResourceGroupElement.class, name = "group"),
        @JsonSubTypes.Type(value = JoinResourceGroupElement.class, name = "joinGroup"),
        @JsonSubTypes.Type(value = QueryResourceGroupElement.class, name = "queryGroup"),
        @JsonSubTypes.Type(value = ConstantsResourceGroupElement.class, name = "constantsGroup"),
        @JsonSubTypes.Type(value = ResourceSingleElement.class, name = "element"),
        @JsonSubTypes.Type(value = ReferenceElement.class, name = "reference")
})
public abstract class SchemaElement<T extends SchemaElement<T>> {
    private String name;

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public String getName() {
        return name;
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && getClass() == o.getClass() && Objects.equals(name, ((SchemaElement<?>) o).name));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
