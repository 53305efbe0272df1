/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientNull,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.literal;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;

public class ClientNull extends ClientLiteral<Object> {
}
