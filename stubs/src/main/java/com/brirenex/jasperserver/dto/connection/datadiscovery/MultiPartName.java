/*
 * Stand-in for com.brirenex.jasperserver.dto.connection.datadiscovery.MultiPartName,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.connection.datadiscovery;

import java.util.Arrays;
import java.util.List;

/**
 * A dotted name split into parts, e.g. schema and table.
 */
public class MultiPartName {
    private final String[] parts;

    public MultiPartName(String[] parts) {
        this.parts = parts;
    }

    public List<String> getParts() {
        return Arrays.asList(parts);
    }

    @Override
    public String toString() {
        return String.join(".", parts);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MultiPartName && Arrays.equals(parts, ((MultiPartName) o).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }
}
