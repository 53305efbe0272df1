/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientAxis,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.group.axis;

import java.util.List;

/**
 * One axis of a grouping: its items in order.
 */
public class ClientAxis<T> {
    private List<T> items;

    public ClientAxis() {
    }

    public ClientAxis(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public ClientAxis<T> setItems(List<T> items) {
        this.items = items;
        return this;
    }
}
