/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisDataset,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.List;

public class ClientMultiAxisDataset {
    private List<Integer> counts;
    private List<ClientAxis> axes;
    private List<String[]> data;

    public List<Integer> getCounts() {
        return counts;
    }

    public ClientMultiAxisDataset setCounts(List<Integer> counts) {
        this.counts = counts;
        return this;
    }

    public List<ClientAxis> getAxes() {
        return axes;
    }

    public ClientMultiAxisDataset setAxes(List<ClientAxis> axes) {
        this.axes = axes;
        return this;
    }

    public List<String[]> getData() {
        return data;
    }

    public ClientMultiAxisDataset setData(List<String[]> data) {
        this.data = data;
        return this;
    }
}
