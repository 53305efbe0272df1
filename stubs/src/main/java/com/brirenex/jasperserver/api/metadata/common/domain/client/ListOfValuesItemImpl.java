/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.client.ListOfValuesItemImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;

import java.io.Serializable;

public class ListOfValuesItemImpl implements ListOfValuesItem, Serializable {

    private String label;
    private Object value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
