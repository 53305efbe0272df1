/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

public class DashboardExportExecution {
}
