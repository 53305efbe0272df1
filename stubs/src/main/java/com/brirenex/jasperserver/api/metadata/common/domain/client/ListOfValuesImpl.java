/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.client.ListOfValuesImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;

import java.util.ArrayList;
import java.util.List;

public class ListOfValuesImpl extends ResourceImpl implements ListOfValues {

    private List<ListOfValuesItem> values = new ArrayList<ListOfValuesItem>();

    protected Class getImplementingItf() {
        return ListOfValues.class;
    }

    public ListOfValuesItem[] getValues() {
        return values.toArray(new ListOfValuesItem[0]);
    }

    public void addValue(ListOfValuesItem item) {
        values.add(item);
    }

    public void removeValue(ListOfValuesItem item) {
        values.remove(item);
    }
}
