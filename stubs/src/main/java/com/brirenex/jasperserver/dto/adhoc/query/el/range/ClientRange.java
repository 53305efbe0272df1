/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.range.ClientRange,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.range;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;

public class ClientRange implements ClientExpression {
    private ClientRangeBoundary start;
    private ClientRangeBoundary end;

    public ClientRangeBoundary getStart() {
        return start;
    }

    public ClientRange setStart(ClientRangeBoundary start) {
        this.start = start;
        return this;
    }

    public ClientRangeBoundary getEnd() {
        return end;
    }

    public ClientRange setEnd(ClientRangeBoundary end) {
        this.end = end;
        return this;
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        if (start != null && start.getBoundary() != null) {
            start.getBoundary().accept(visitor);
        }
        if (end != null && end.getBoundary() != null) {
            end.getBoundary().accept(visitor);
        }
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "(" + (start == null ? "" : start) + ":" + (end == null ? "" : end) + ")";
    }
}
