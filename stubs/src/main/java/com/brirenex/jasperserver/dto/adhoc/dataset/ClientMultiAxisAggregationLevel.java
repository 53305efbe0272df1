/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisAggregationLevel,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.ArrayList;
import java.util.List;

public class ClientMultiAxisAggregationLevel extends ClientMultiAxisDatasetLevel {
    private List<ClientDatasetFieldReference> fields = new ArrayList<ClientDatasetFieldReference>();

    public List<ClientDatasetFieldReference> getFields() {
        return fields;
    }

    public ClientMultiAxisAggregationLevel setFields(List<ClientDatasetFieldReference> fields) {
        this.fields = fields;
        return this;
    }
}
