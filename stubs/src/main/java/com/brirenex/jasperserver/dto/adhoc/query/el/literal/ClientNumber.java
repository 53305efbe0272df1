/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientNumber,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.literal;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;

public class ClientNumber extends ClientLiteral<Number> {

    public ClientNumber() {
    }

    public ClientNumber(Number value) {
        super(value);
    }
}
