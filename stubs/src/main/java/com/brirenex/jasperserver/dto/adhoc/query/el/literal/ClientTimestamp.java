/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientTimestamp,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.literal;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ClientTimestamp extends ClientLiteral<Timestamp> {

    public ClientTimestamp() {
    }

    public ClientTimestamp(Timestamp value) {
        super(value);
    }

    @Override
    public String toString() {
        return getValue() == null ? "null" : "ts'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getValue()) + "'";
    }
}
