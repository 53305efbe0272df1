/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientFlatDataset,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.List;

public class ClientFlatDataset {
    private int counts;
    private List<ClientFlatDatasetFieldReference> fields;
    private List<String[]> rows;

    public int getCounts() {
        return counts;
    }

    public ClientFlatDataset setCounts(int counts) {
        this.counts = counts;
        return this;
    }

    public List<ClientFlatDatasetFieldReference> getFields() {
        return fields;
    }

    public ClientFlatDataset setFields(List<ClientFlatDatasetFieldReference> fields) {
        this.fields = fields;
        return this;
    }

    public List<String[]> getRows() {
        return rows;
    }

    public ClientFlatDataset setRows(List<String[]> rows) {
        this.rows = rows;
        return this;
    }
}
