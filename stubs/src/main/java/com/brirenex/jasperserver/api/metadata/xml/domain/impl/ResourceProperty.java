/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceProperty,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.xml.domain.impl;

import java.util.ArrayList;
import java.util.List;

public class ResourceProperty {

    private String name;
    private String value;
    private List<ResourceProperty> properties = new ArrayList<ResourceProperty>();

    public ResourceProperty() {
    }

    public ResourceProperty(String name) {
        this.name = name;
    }

    public ResourceProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<ResourceProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<ResourceProperty> properties) {
        this.properties = properties;
    }
}
