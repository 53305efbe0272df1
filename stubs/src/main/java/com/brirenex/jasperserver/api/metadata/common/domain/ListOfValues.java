/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

public interface ListOfValues extends Resource {

    ListOfValuesItem[] getValues();

    void addValue(ListOfValuesItem item);

    void removeValue(ListOfValuesItem item);
}
