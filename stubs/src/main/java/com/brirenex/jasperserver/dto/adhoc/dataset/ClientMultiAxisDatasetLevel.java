/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisDatasetLevel,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.List;

/**
 * A level of an axis of a multi-axis dataset, with its members in index order.
 */
public abstract class ClientMultiAxisDatasetLevel {
    private List<String> members;

    public List<String> getMembers() {
        return members;
    }

    public ClientMultiAxisDatasetLevel setMembers(List<String> members) {
        this.members = members;
        return this;
    }
}
