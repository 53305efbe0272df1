/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

public interface ListOfValuesItem {

    String getLabel();

    void setLabel(String label);

    Object getValue();

    void setValue(Object value);
}
