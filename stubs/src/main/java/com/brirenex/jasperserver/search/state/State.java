/*
 * Stand-in for com.brirenex.jasperserver.search.state.State,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.state;

public class State {
}
