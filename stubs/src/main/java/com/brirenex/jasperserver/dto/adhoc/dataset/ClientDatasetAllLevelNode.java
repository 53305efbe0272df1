/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetAllLevelNode,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.List;

public class ClientDatasetAllLevelNode extends AbstractClientDatasetLevelNode {
    private List<String> data;
    private List<AbstractClientDatasetLevelNode> children;

    public List<String> getData() {
        return data;
    }

    public ClientDatasetAllLevelNode setData(List<String> data) {
        this.data = data;
        return this;
    }

    public List<AbstractClientDatasetLevelNode> getChildren() {
        return children;
    }

    public ClientDatasetAllLevelNode setChildren(List<AbstractClientDatasetLevelNode> children) {
        this.children = children;
        return this;
    }
}
