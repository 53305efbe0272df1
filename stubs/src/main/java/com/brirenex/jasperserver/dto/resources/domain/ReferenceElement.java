/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.ReferenceElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import java.util.Objects;

/**
 * Element of a join group that points at another resource by its dotted path.
 */
public class ReferenceElement extends SchemaElement<ReferenceElement> {
    private String referencePath;

    public String getReferencePath() {
        return referencePath;
    }

    public ReferenceElement setReferencePath(String referencePath) {
        this.referencePath = referencePath;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(referencePath, ((ReferenceElement) o).referencePath);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(referencePath);
    }
}
