/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientDate,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.literal;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientDate extends ClientLiteral<Date> {

    public ClientDate() {
    }

    public ClientDate(Date value) {
        super(value);
    }

    @Override
    public String toString() {
        return getValue() == null ? "null" : "d'" + new SimpleDateFormat("yyyy-MM-dd").format(getValue()) + "'";
    }
}
