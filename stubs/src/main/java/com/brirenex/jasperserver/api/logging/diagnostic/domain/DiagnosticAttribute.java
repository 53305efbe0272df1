/*
 * Stand-in for com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.diagnostic.domain;

/**
 * A named diagnostic value; attributes with the same name are equal.
 */
public class DiagnosticAttribute {

    private final String name;

    public DiagnosticAttribute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DiagnosticAttribute && name.equals(((DiagnosticAttribute) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
