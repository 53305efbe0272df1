/*
 * Stand-in for com.brirenex.jasperserver.dto.authority.ClientUserAttribute,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.authority;

public class ClientUserAttribute extends ClientAttribute {
}
