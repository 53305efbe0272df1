/*
 * Stand-in for com.brirenex.jasperserver.dto.common.ClientReportDetails,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.common;

public interface ClientReportDetails {
}
