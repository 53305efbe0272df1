/*
 * Stand-in for com.brirenex.jasperserver.war.util.SessionObjectSerieAccessor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.util;

public class SessionObjectSerieAccessor {
}
