/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.jrio.ReportTenantOverride,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy.jrio;

public class ReportTenantOverride {
}
