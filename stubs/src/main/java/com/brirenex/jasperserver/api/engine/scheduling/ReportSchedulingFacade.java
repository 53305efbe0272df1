/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.ReportSchedulingFacade,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * A saved job is handed to the Quartz scheduler as a job of the program's report execution job class, with the job in
 * its data, and a trigger that fires once, at once (the jobs here carry no trigger of their own).
 */
package com.brirenex.jasperserver.api.engine.scheduling;

import java.util.Collections;
import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportExecutionJob;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobsPersistenceService;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

public class ReportSchedulingFacade implements ReportSchedulingService, ReportSchedulingInternalService {

    private ReportJobsPersistenceService persistenceService;
    private ReportJobsInternalService jobsInternalService;
    private Scheduler scheduler;
    private Class<? extends Job> reportExecutionJobClass;

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void setReportExecutionJobClass(Class<? extends Job> reportExecutionJobClass) {
        this.reportExecutionJobClass = reportExecutionJobClass;
    }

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
        ReportJob saved = getPersistenceService().saveJob(context, job);
        if (scheduler != null) {
            try {
                scheduler.scheduleJob(JobBuilder.newJob(reportExecutionJobClass).withIdentity(jobKey(saved.getId()))
                                .usingJobData(new JobDataMap(Collections.singletonMap(ReportExecutionJob.JOB_DATA_KEY_DETAILS, saved)))
                                .build(),
                        TriggerBuilder.newTrigger().withIdentity("trigger_" + saved.getId(), JOB_GROUP).startNow().build());
            } catch (SchedulerException e) {
                throw new JSExceptionWrapper(e);
            }
        }
        return saved;
    }

    private static final String JOB_GROUP = "ReportJobs";

    private static JobKey jobKey(long jobId) {
        return new JobKey("job_" + jobId, JOB_GROUP);
    }

    public void removeReportUnitJobs(String reportUnitURI) {
        unscheduleJobs(getJobsInternalService().deleteReportUnitJobs(reportUnitURI));
    }

    /**
     * The job summaries here carry no next fire date or trigger state to set.
     */
    protected void setSummaryRuntimeInformation(ExecutionContext context, List jobs) {
    }

    /**
     * The deleted jobs leave the Quartz scheduler, with their triggers.
     */
    protected void unscheduleJobs(long[] jobIds) {
        for (int i = 0; scheduler != null && i < jobIds.length; i++) {
            try {
                scheduler.deleteJob(jobKey(jobIds[i]));
            } catch (SchedulerException e) {
                throw new JSExceptionWrapper(e);
            }
        }
    }
}
