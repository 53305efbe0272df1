/*
 * Chooses the executor for a scheduled job. A job that is a DashboardExecutionJob flagged as a
 * dashboard execution gets a dashboard executor from the injected provider, initialized with the
 * job context. Every other job goes through the reportExecutor hook, which defaults to the
 * parent's executor and is overridden by JRIOReportExecutorProducer.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.engine.scheduling.quartz.InternalReportExecutor;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.InternalReportExecutorProducer;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportExecutor;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportJobContext;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Producer and factory for {@link InternalReportExecutor} supporting dashboards.
 * JRIO execution is handled by {@link JRIOReportExecutorProducer}.
 */
public class InternalDashboardExecutorProducer extends InternalReportExecutorProducer {
    @Inject
    @Named("internalDashboardExecutor")
    private Provider<InternalReportExecutor> dashboardExecutorProvider;

    @Override
    public ReportExecutor createReportExecutor(ReportJobContext reportJobContext) {
        if (reportJobContext.getReportExecutionJob() instanceof DashboardExecutionJob
                && ((DashboardExecutionJob) reportJobContext.getReportExecutionJob()).isDashboardExecution()) {
            InternalReportExecutor dashboardExecutor = dashboardExecutorProvider.get();
            // init runs before the executor is returned, so the executor has read the job's
            // formats by the time callers use it.
            dashboardExecutor.init(reportJobContext);
            return dashboardExecutor;
        } else {
            return reportExecutor(reportJobContext);
        }
    }

    /**
     * A separate hook lets subclasses replace only the non-dashboard path, while dashboard jobs
     * keep the branch above.
     */
    protected ReportExecutor reportExecutor(ReportJobContext reportJobContext) {
        return super.createReportExecutor(reportJobContext);
    }
}
