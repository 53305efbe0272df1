/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientRelativeDateRange,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.literal;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;

/**
 * A relative date range such as DAY-1, kept as its expression text.
 */
public class ClientRelativeDateRange extends ClientLiteral<String> {

    public ClientRelativeDateRange() {
    }

    public ClientRelativeDateRange(String expression) {
        super(expression);
    }
}
