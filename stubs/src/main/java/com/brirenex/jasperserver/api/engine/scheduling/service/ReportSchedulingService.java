/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.service;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;

public interface ReportSchedulingService {

    /**
     * Summaries of the saved jobs of a report unit.
     */
    List getScheduledJobs(ExecutionContext context, String reportUnitURI);

    /**
     * Saves a new job; the saved job carries its id.
     */
    ReportJob scheduleJob(ExecutionContext context, ReportJob job);
}
