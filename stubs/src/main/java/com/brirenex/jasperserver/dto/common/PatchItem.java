/*
 * Stand-in for com.brirenex.jasperserver.dto.common.PatchItem,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.common;

/**
 * One change of a PATCH request: a field and its new value.
 */
public class PatchItem {
    private String field;
    private String value;

    public String getField() {
        return field;
    }

    public PatchItem setField(String field) {
        this.field = field;
        return this;
    }

    public String getValue() {
        return value;
    }

    public PatchItem setValue(String value) {
        this.value = value;
        return this;
    }
}
