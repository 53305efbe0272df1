/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.range.ClientRangeBoundary,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.range;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;

public class ClientRangeBoundary {
    private ClientExpression boundary;

    public ClientRangeBoundary() {
    }

    public ClientRangeBoundary(ClientExpression boundary) {
        this.boundary = boundary;
    }

    public ClientExpression getBoundary() {
        return boundary;
    }

    @Override
    public String toString() {
        return String.valueOf(boundary);
    }
}
