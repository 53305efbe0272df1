/*
 * Stand-in for com.brirenex.jasperserver.search.common.RoleAccess,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.common;

public class RoleAccess {
}
