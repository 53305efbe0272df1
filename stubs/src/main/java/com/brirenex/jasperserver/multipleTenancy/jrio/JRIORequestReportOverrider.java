/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.jrio.JRIORequestReportOverrider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy.jrio;

public interface JRIORequestReportOverrider {

    ReportTenantOverride overrideRequestReport(String reportUnitUri);
}
