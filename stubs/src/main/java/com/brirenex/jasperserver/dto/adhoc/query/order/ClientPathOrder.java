/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.order.ClientPathOrder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.order;

import java.util.List;

/**
 * Orders by the values at a member path of the other axis.
 */
public class ClientPathOrder implements ClientOrder {
    private Boolean ascending;
    private List<String> path;

    @Override
    public Boolean isAscending() {
        return ascending;
    }

    public ClientPathOrder setAscending(Boolean ascending) {
        this.ascending = ascending;
        return this;
    }

    public List<String> getPath() {
        return path;
    }

    public ClientPathOrder setPath(List<String> path) {
        this.path = path;
        return this;
    }
}
