/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.HypermediaOptions,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.converters;

public class HypermediaOptions {
}
