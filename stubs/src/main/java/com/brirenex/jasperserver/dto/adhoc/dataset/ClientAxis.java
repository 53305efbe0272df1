/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientAxis,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.List;

public class ClientAxis {
    private List<ClientMultiAxisDatasetLevel> levels;
    private ClientAxisNode axisNode;

    public List<ClientMultiAxisDatasetLevel> getLevels() {
        return levels;
    }

    public ClientAxis setLevels(List<ClientMultiAxisDatasetLevel> levels) {
        this.levels = levels;
        return this;
    }

    public ClientAxisNode getAxisNode() {
        return axisNode;
    }

    public ClientAxis setAxisNode(ClientAxisNode axisNode) {
        this.axisNode = axisNode;
        return this;
    }
}
