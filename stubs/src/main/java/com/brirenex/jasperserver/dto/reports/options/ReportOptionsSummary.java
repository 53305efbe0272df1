/*
 * Stand-in for com.brirenex.jasperserver.dto.reports.options.ReportOptionsSummary,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.reports.options;

public class ReportOptionsSummary {
}
