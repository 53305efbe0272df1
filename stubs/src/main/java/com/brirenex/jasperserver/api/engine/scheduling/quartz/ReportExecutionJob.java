/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportExecutionJob,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.SimpleReportContext;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;

public class ReportExecutionJob implements Job {

    /** Scheduler context entries: the application context, and the names of the beans the job works through. */
    public static final String SCHEDULER_CONTEXT_KEY_APPLICATION_CONTEXT = "applicationContext";
    public static final String SCHEDULER_CONTEXT_KEY_REPOSITORY = "repositoryServiceName";
    public static final String SCHEDULER_CONTEXT_KEY_ENGINE_SERVICE = "engineServiceName";
    /** Job data entry: the report job run. */
    public static final String JOB_DATA_KEY_DETAILS = "jobDetails";

    protected ApplicationContext applicationContext;
    protected SchedulerContext schedulerContext;
    protected ReportJob jobDetails;
    protected ExecutionContext executionContext;
    protected ReportUnit reportUnit;
    protected List<ErrorDescriptor> exceptions = new ArrayList<ErrorDescriptor>();

    /**
     * Reads the job from the scheduler context and the job data, fills the report of its source and keeps the
     * result as the job's result. Refused runs throw with the messages kept.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            schedulerContext = context.getScheduler().getContext();
        } catch (SchedulerException e) {
            throw new JobExecutionException(e);
        }
        applicationContext = (ApplicationContext) schedulerContext.get(SCHEDULER_CONTEXT_KEY_APPLICATION_CONTEXT);
        jobDetails = (ReportJob) context.getMergedJobDataMap().get(JOB_DATA_KEY_DETAILS);
        try {
            initJobExecution();
            reportUnit = (ReportUnit) getRepository().getResource(executionContext, getReportUnitURI(), ReportUnit.class);
            ReportUnitResult result = executeReport(null);
            if (result == null) {
                throw new JobExecutionException(exceptions.isEmpty() ? getReportUnitURI() : exceptions.get(0).getMessage());
            }
            context.setResult(result);
        } finally {
            clear();
        }
    }

    /**
     * The run's execution context, in the job's output locale and time zone.
     */
    protected void initJobExecution() {
        ExecutionContextImpl context = new ExecutionContextImpl();
        if (jobDetails.getOutputLocale() != null) {
            context.setLocale(toLocale(jobDetails.getOutputLocale()));
        }
        if (jobDetails.getOutputTimeZone() != null) {
            context.setTimeZone(TimeZone.getTimeZone(jobDetails.getOutputTimeZone()));
        }
        executionContext = context;
        exceptions = new ArrayList<ErrorDescriptor>();
    }

    protected void clear() {
        jobDetails = null;
        reportUnit = null;
        executionContext = null;
    }

    protected String getReportUnitURI() {
        return jobDetails.getSource().getReportUnitURI();
    }

    protected String getRepositoryLinkDescription() {
        return reportUnit != null ? reportUnit.getLabel() : getReportUnitURI();
    }

    /**
     * The job's parameters, then the additional ones.
     */
    protected Map collectReportParameters() {
        Map parameters = new HashMap();
        if (jobDetails.getSource().getParametersMap() != null) {
            parameters.putAll(jobDetails.getSource().getParametersMap());
        }
        putAdditionalParameters(parameters);
        return parameters;
    }

    /**
     * The job's output locale and time zone, as the report's built-in parameters.
     */
    protected void putAdditionalParameters(Map parameters) {
        if (executionContext.getLocale() != null) {
            parameters.put(JRParameter.REPORT_LOCALE, executionContext.getLocale());
        }
        if (executionContext.getTimeZone() != null) {
            parameters.put(JRParameter.REPORT_TIME_ZONE, executionContext.getTimeZone());
        }
    }

    /**
     * Fills the report through the engine service, with the collected parameters, in a report context of its own.
     */
    protected ReportUnitResult executeReport(PaginationParameters paginationParameters) {
        ReportUnitRequest request = new ReportUnitRequest(getReportUnitURI(), collectReportParameters());
        request.setReportContext(new SimpleReportContext());
        return (ReportUnitResult) getEngineService().execute(executionContext, request);
    }

    protected Output getOutput(Byte format, String baseFilename) throws JobExecutionException {
        throw new UnsupportedOperationException("ReportExecutionJob.getOutput");
    }

    protected String getMessage(String key, Object[] arguments) {
        Locale locale = executionContext != null && executionContext.getLocale() != null ? executionContext.getLocale() : Locale.getDefault();
        return applicationContext.getMessage(key, arguments, key, locale);
    }

    protected String getUsername() {
        throw new UnsupportedOperationException("ReportExecutionJob.getUsername");
    }

    protected RepositoryService getRepository() {
        return applicationContext.getBean(schedulerContext.getString(SCHEDULER_CONTEXT_KEY_REPOSITORY), RepositoryService.class);
    }

    protected EngineService getEngineService() {
        return applicationContext.getBean(schedulerContext.getString(SCHEDULER_CONTEXT_KEY_ENGINE_SERVICE), EngineService.class);
    }

    protected SecurityContextProvider getSecurityContextProvider() {
        throw new UnsupportedOperationException("ReportExecutionJob.getSecurityContextProvider");
    }

    private static Locale toLocale(String locale) {
        return Locale.forLanguageTag(locale.replace('_', '-'));
    }
}
