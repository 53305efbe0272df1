/*
 * Lists scheduled jobs for a report URI, adding support for report options. If options exist at
 * the URI, jobs come from the options-aware scheduler; otherwise the parent implementation
 * answers. The injected scheduler is checked at set time, so the cast in getReportOptionsScheduler
 * holds once a scheduler has been set.
 */
package com.brirenex.ji.ws.axis2.scheduling;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.ws.axis2.scheduling.ReportSchedulerServiceImpl;
import com.brirenex.jasperserver.ws.scheduling.JobSummary;
import com.brirenex.ji.report.options.engine.ReportOptionsSchedulingService;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.List;
import java.util.Locale;

import org.apache.axis.AxisFault;
import org.springframework.context.i18n.LocaleContextHolder;

public class ReportOptionsSchedulerService extends ReportSchedulerServiceImpl {

    private ReportOptionsService reportOptionsService;
    private ReportSchedulingService scheduler;

    public JobSummary[] getReportJobs(String reportURI) throws AxisFault {
        JobSummary[] jobs;

        // Options existence is checked with a fresh context carrying the current request locale.
        if ( getReportOptionsService().reportOptionsExists(makeExecutionContext(), reportURI) ) {
            jobs = getReportOptionsJobs(reportURI);
        } else {
           jobs = super.getReportJobs(reportURI);
        }

        return jobs;
    }

    protected JobSummary[] getReportOptionsJobs(String optionsURI) {
        // The raw list is turned into JobSummary objects by the inherited toSummaryArray.
        List scheduledJobs = getReportOptionsScheduler().getOptionsScheduledJobs(makeExecutionContext(), optionsURI);
        return toSummaryArray(scheduledJobs);
    }

    public ReportOptionsService getReportOptionsService() {
        return reportOptionsService;
    }

    public void setReportOptionsService(
            ReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }

    public void setScheduler(ReportSchedulingService scheduler) {
        // Rejects any scheduler that lacks the options-specific operations by throwing
        // JSException, so a misconfiguration fails at wiring time rather than on the first job
        // query.
        if ( !(scheduler instanceof ReportOptionsSchedulingService) ) {
            throw new JSException("A com.brirenex.ji.report.options.engine.ReportOptionsSchedulingService implementation is required as scheduler.");
        }

        this.scheduler = scheduler;
    }

    /**
     * Safe to cast only after setScheduler has run. Before that getScheduler returns null, and the
     * cast passes the null through.
     */
    public ReportOptionsSchedulingService getReportOptionsScheduler() {
        return (ReportOptionsSchedulingService)getScheduler();
    }

    /**
     * A new context for each call, holding only the locale.
     */
    protected ExecutionContext makeExecutionContext() {
        ExecutionContextImpl executionContext = new ExecutionContextImpl();
        executionContext.setLocale(getLocale());

        return executionContext;
    }

    protected Locale getLocale() {
        // LocaleContextHolder gives the locale bound to the current thread, typically that of the
        // request being served.
        return LocaleContextHolder.getLocale();
    }

    /**
     * @return the scheduler
     */
    public ReportSchedulingService getScheduler()
    {
        return scheduler;
    }
}
