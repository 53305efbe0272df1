/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientMemberExpansion,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.expansion;

import java.util.List;

public class ClientMemberExpansion implements ClientExpandable {
    private List<String> path;
    private boolean expanded;

    public List<String> getPath() {
        return path;
    }

    public ClientMemberExpansion setPath(List<String> path) {
        this.path = path;
        return this;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    public ClientMemberExpansion setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }
}
