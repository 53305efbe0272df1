/*
 * Stand-in for com.brirenex.jasperserver.dto.domain.AbstractDomainMetaEntity,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.domain;

import java.util.Map;

/**
 * Common part of the domain metadata levels and items: id, label and properties.
 */
public abstract class AbstractDomainMetaEntity {
    private String id;
    private String label;
    private Map<String, String> properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
