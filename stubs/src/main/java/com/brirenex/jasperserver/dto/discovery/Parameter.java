/*
 * Stand-in for com.brirenex.jasperserver.dto.discovery.Parameter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.discovery;

/**
 * Input or output parameter of a resource, found by discovery.
 */
public class Parameter {
    private String id;
    private String label;
    private String uri;
    private String valueType;
    private boolean multipleValues;

    public String getId() {
        return id;
    }

    public Parameter setId(String id) {
        this.id = id;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public Parameter setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public Parameter setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public String getValueType() {
        return valueType;
    }

    public Parameter setValueType(String valueType) {
        this.valueType = valueType;
        return this;
    }

    public boolean isMultipleValues() {
        return multipleValues;
    }

    public Parameter setMultipleValues(boolean multipleValues) {
        this.multipleValues = multipleValues;
        return this;
    }
}
