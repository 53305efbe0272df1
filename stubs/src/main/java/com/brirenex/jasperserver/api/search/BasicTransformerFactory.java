/*
 * Stand-in for com.brirenex.jasperserver.api.search.BasicTransformerFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.search;

public class BasicTransformerFactory implements TransformerFactory {
}
