/*
 * Stand-in for com.brirenex.jasperserver.remote.common.ServerInfo,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.common;

public class ServerInfo {
}
