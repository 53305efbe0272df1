/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetDetailLevelNode,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.List;

public class ClientDatasetDetailLevelNode extends AbstractClientDatasetLevelNode {
    private List<String[]> data;

    public List<String[]> getData() {
        return data;
    }

    public ClientDatasetDetailLevelNode setData(List<String[]> data) {
        this.data = data;
        return this;
    }
}
