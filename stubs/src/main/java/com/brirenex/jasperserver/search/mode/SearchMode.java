/*
 * Stand-in for com.brirenex.jasperserver.search.mode.SearchMode,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.mode;

public class SearchMode {
}
