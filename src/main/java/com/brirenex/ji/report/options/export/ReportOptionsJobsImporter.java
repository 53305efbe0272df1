/*
 * Extends report job import so that a job's target can also be a saved report options resource or
 * a dashboard, and not only a report unit.
 */
package com.brirenex.ji.report.options.export;

import com.brirenex.jasperserver.export.modules.scheduling.ReportJobsImporter;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

public class ReportOptionsJobsImporter extends ReportJobsImporter {
    private ReportOptionsService reportOptionsService;

    @Override
    protected boolean checkReportUnit(String uri) {
        // The checks short-circuit in order: a report unit first, then report options through the
        // injected service, then a dashboard in the repository. The service must be set before
        // import runs.
        return super.checkReportUnit(uri) ||
                getReportOptionsService().reportOptionsExists(executionContext, uri) ||
                configuration.getRepository().resourceExists(executionContext, uri, DashboardModelResource.class);
    }

    public ReportOptionsService getReportOptionsService() {
        return reportOptionsService;
    }

    public void setReportOptionsService(ReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }
}
