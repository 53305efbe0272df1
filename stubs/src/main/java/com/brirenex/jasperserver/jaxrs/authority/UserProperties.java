/*
 * Stand-in for com.brirenex.jasperserver.jaxrs.authority.UserProperties,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.jaxrs.authority;

public class UserProperties {
}
