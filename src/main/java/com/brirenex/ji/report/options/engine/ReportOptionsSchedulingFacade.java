/*
 * Scheduling facade that adds report options operations to the standard report scheduling facade.
 * It works only with the options-aware persistence and internal services: the overridden setters
 * throw JSException for any other implementation, which makes the casts in the getters valid.
 * Listing methods fetch job summaries from persistence and then add runtime summary information.
 * Removal first deletes the persisted jobs and then unschedules the returned ids, while a URI
 * update only rewrites the stored jobs and does no unscheduling.
 */
package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.ReportJobsInternalService;
import com.brirenex.jasperserver.api.engine.scheduling.ReportSchedulingFacade;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobsPersistenceService;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class ReportOptionsSchedulingFacade 
        extends ReportSchedulingFacade
        implements ReportOptionsSchedulingService, ReportOptionsSchedulingInternalService {


    public ReportOptionsSchedulingFacade() {
        super();
    }


    /**
     * Summaries come from listOptionsJobs, and setSummaryRuntimeInformation then adds runtime
     * details to the same list before it is returned.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public List getOptionsScheduledJobs(ExecutionContext context, String reportOptionsURI) {
        List jobs = getOptionsPersistenceService().listOptionsJobs(context, reportOptionsURI);
        setSummaryRuntimeInformation(context, jobs);
        return jobs;
    }


    /**
     * Covers jobs on the report itself plus jobs on any of its options, each given runtime summary
     * information.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public List getReportAndOptionsScheduledJobs(ExecutionContext context, String reportURI) {
        List jobs = getOptionsPersistenceService().listReportAndOptionsJobs(context, reportURI);
        setSummaryRuntimeInformation(context, jobs);
        return jobs;
    }


    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void removeReportOptionsJobs(String reportOptionsURI) {
        // Deletion must come first because it supplies the job ids, and unscheduleJobs then
        // removes exactly those jobs from the scheduler.
        long[] deletedJobIds = getOptionsJobsInternalService().deleteReportOptionsJobs(reportOptionsURI);
        unscheduleJobs(deletedJobIds);
    }
    
    
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void updateReportOptionsURI(String oldURI, String newURI) {
        // The returned id array is discarded, since moving the options only changes the stored
        // source URI.
        getOptionsJobsInternalService().updateReportOptionsURI(oldURI, newURI);
    }
    
    
    public void setPersistenceService(ReportJobsPersistenceService persistenceService) {
        // Rejects a plain persistence service at wiring time, so getOptionsPersistenceService can
        // cast without a runtime failure later.
        if (!(persistenceService instanceof ReportOptionsJobPersistenceService)) {
            throw new JSException(
                    "A com.brirenex.ji.report.options.engine.ReportJobsPersistenceService " 
                    + "implementation is required as persistence service."
            );
        }
        super.setPersistenceService(persistenceService);
    }


    public ReportOptionsJobPersistenceService getOptionsPersistenceService() {
        // The cast holds only because setPersistenceService accepts nothing else.
        return (ReportOptionsJobPersistenceService) getPersistenceService();
    }


    /**
     * Same guard as for persistence, making the cast in getOptionsJobsInternalService valid.
     */
    public void setJobsInternalService(ReportJobsInternalService jobsInternalService) {
        if (!(jobsInternalService instanceof ReportOptionsJobsInternalService)) {
            throw new JSException(
                    "A com.brirenex.ji.report.options.engine.ReportOptionsJobsInternalService " 
                    + "implementation is required as internal service."
            );
        }
        super.setJobsInternalService(jobsInternalService);
    }


    public ReportOptionsJobsInternalService getOptionsJobsInternalService() {
        return (ReportOptionsJobsInternalService) getJobsInternalService();
    }
}
