/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.ResourceGroupElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import java.util.Objects;

/**
 * Plain resource group: a data source, a database schema or a table. The kind tells data source and schema groups
 * apart.
 */
public class ResourceGroupElement extends AbstractResourceGroupElement<ResourceGroupElement> {
    private String kind;

    public String getKind() {
        return kind;
    }

    public ResourceGroupElement setKind(String kind) {
        this.kind = kind;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(kind, ((ResourceGroupElement) o).kind);
    }
}
