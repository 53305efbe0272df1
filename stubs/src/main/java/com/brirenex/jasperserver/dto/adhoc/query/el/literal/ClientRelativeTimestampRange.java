/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientRelativeTimestampRange,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.literal;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;

/**
 * A relative timestamp range, kept as its expression text.
 */
public class ClientRelativeTimestampRange extends ClientLiteral<String> {

    public ClientRelativeTimestampRange() {
    }

    public ClientRelativeTimestampRange(String expression) {
        super(expression);
    }
}
