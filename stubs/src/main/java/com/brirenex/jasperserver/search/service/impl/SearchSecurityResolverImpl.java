/*
 * Stand-in for com.brirenex.jasperserver.search.service.impl.SearchSecurityResolverImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.service.impl;

public class SearchSecurityResolverImpl {
}
