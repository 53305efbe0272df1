/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.view.domain.FilterElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

import java.io.Serializable;

public class FilterElement implements Serializable {

    public enum Type { PROPERTY_EQUALS, PROPERTY_LIKE, PARENT_FOLDER, ANCESTOR_FOLDER, RESOURCE_URI, REFERENCE, NOT, OR, DISJUNCTION }

    private final Type type;
    private final String property;
    private final Object value;

    public FilterElement(Type type, String property, Object value) {
        this.type = type;
        this.property = property;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
