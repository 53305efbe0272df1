/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientTime,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.literal;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;
import java.sql.Time;
import java.text.SimpleDateFormat;

public class ClientTime extends ClientLiteral<Time> {

    public ClientTime() {
    }

    public ClientTime(Time value) {
        super(value);
    }

    @Override
    public String toString() {
        return getValue() == null ? "null" : "t'" + new SimpleDateFormat("HH:mm:ss").format(getValue()) + "'";
    }
}
