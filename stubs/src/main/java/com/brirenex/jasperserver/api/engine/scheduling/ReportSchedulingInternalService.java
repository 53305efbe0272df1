/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.ReportSchedulingInternalService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling;

public interface ReportSchedulingInternalService {

    void removeReportUnitJobs(String reportUnitURI);
}
