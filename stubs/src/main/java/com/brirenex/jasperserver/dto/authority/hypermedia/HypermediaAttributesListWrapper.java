/*
 * Stand-in for com.brirenex.jasperserver.dto.authority.hypermedia.HypermediaAttributesListWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.authority.hypermedia;

public class HypermediaAttributesListWrapper {
}
