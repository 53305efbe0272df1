/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.ReportJobsInternalService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling;

public interface ReportJobsInternalService {

    /**
     * Deletes the saved jobs of the report and gives their ids.
     */
    long[] deleteReportUnitJobs(String reportUnitURI);
}
