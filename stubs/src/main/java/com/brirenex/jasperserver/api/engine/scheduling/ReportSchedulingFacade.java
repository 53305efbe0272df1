/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.ReportSchedulingFacade,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobsPersistenceService;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;

public class ReportSchedulingFacade implements ReportSchedulingService, ReportSchedulingInternalService {

    private ReportJobsPersistenceService persistenceService;
    private ReportJobsInternalService jobsInternalService;

    public ReportJobsPersistenceService getPersistenceService() {
        return persistenceService;
    }

    public void setPersistenceService(ReportJobsPersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    public ReportJobsInternalService getJobsInternalService() {
        return jobsInternalService;
    }

    public void setJobsInternalService(ReportJobsInternalService jobsInternalService) {
        this.jobsInternalService = jobsInternalService;
    }

    public List getScheduledJobs(ExecutionContext context, String reportUnitURI) {
        List jobs = getPersistenceService().listJobs(context, reportUnitURI);
        setSummaryRuntimeInformation(context, jobs);
        return jobs;
    }

    public ReportJob scheduleJob(ExecutionContext context, ReportJob job) {
        return getPersistenceService().saveJob(context, job);
    }

    public void removeReportUnitJobs(String reportUnitURI) {
        unscheduleJobs(getJobsInternalService().deleteReportUnitJobs(reportUnitURI));
    }

    /**
     * This stand-in hands no job to a Quartz scheduler: the summaries get no next fire date or trigger state.
     */
    protected void setSummaryRuntimeInformation(ExecutionContext context, List jobs) {
    }

    /**
     * This stand-in hands no job to a Quartz scheduler, so there are no triggers to remove.
     */
    protected void unscheduleJobs(long[] jobIds) {
    }
}
