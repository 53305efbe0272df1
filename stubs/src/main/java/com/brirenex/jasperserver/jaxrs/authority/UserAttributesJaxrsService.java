/*
 * Stand-in for com.brirenex.jasperserver.jaxrs.authority.UserAttributesJaxrsService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.jaxrs.authority;

public class UserAttributesJaxrsService {
}
