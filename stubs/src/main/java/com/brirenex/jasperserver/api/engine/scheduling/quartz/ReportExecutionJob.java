/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportExecutionJob,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.springframework.context.ApplicationContext;

public class ReportExecutionJob implements Job {

    protected ApplicationContext applicationContext;
    protected SchedulerContext schedulerContext;
    protected ReportJob jobDetails;
    protected ExecutionContext executionContext;
    protected ReportUnit reportUnit;
    protected List<ErrorDescriptor> exceptions = new ArrayList<ErrorDescriptor>();

    public void execute(JobExecutionContext context) throws JobExecutionException {
        throw new UnsupportedOperationException("ReportExecutionJob.execute");
    }

    protected void initJobExecution() {
        throw new UnsupportedOperationException("ReportExecutionJob.initJobExecution");
    }

    protected void clear() {
        throw new UnsupportedOperationException("ReportExecutionJob.clear");
    }

    protected String getReportUnitURI() {
        return jobDetails.getSource().getReportUnitURI();
    }

    protected String getRepositoryLinkDescription() {
        throw new UnsupportedOperationException("ReportExecutionJob.getRepositoryLinkDescription");
    }

    protected Map collectReportParameters() {
        throw new UnsupportedOperationException("ReportExecutionJob.collectReportParameters");
    }

    protected void putAdditionalParameters(Map parameters) {
        throw new UnsupportedOperationException("ReportExecutionJob.putAdditionalParameters");
    }

    protected ReportUnitResult executeReport(PaginationParameters paginationParameters) {
        throw new UnsupportedOperationException("ReportExecutionJob.executeReport");
    }

    protected Output getOutput(Byte format, String baseFilename) throws JobExecutionException {
        throw new UnsupportedOperationException("ReportExecutionJob.getOutput");
    }

    protected String getMessage(String key, Object[] arguments) {
        throw new UnsupportedOperationException("ReportExecutionJob.getMessage");
    }

    protected String getUsername() {
        throw new UnsupportedOperationException("ReportExecutionJob.getUsername");
    }

    protected RepositoryService getRepository() {
        throw new UnsupportedOperationException("ReportExecutionJob.getRepository");
    }

    protected SecurityContextProvider getSecurityContextProvider() {
        throw new UnsupportedOperationException("ReportExecutionJob.getSecurityContextProvider");
    }
}
