/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.DashboardParameters,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

public class DashboardParameters {
}
