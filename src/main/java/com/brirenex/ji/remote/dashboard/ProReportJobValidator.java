/*
 * Limits which repository resources a scheduled report job may point at. A data definer unit is
 * always rejected. Any other URI must be a report unit, a dashboard, or have report options. A
 * rejection adds an "unsupported source type" validation error instead of throwing.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.jasperserver.api.common.domain.ValidationErrors;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;
import com.brirenex.jasperserver.api.engine.scheduling.DefaultReportJobValidator;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

public class ProReportJobValidator extends  DefaultReportJobValidator{

    private ReportOptionsService reportOptionsService;

    @Override
    protected void validateReportURI(ValidationErrors errors, String reportUnitURI) {
        // A DataDefinerUnit URI fails on the first check. A dashboard URI passes the second branch
        // without consulting report options. The options lookup runs only for a URI that is
        // neither a report unit nor a dashboard, and reportOptionsService must be set by then or
        // it throws NullPointerException.
        if (getRepository().resourceExists(null, reportUnitURI, DataDefinerUnit.class) ||
            (!getRepository().resourceExists(null, reportUnitURI, ReportUnit.class) &&
            !getRepository().resourceExists(null, reportUnitURI, DashboardModelResource.class) &&
            !getReportOptionsService().reportOptionsExists(null, reportUnitURI)) ) {
            errors.add(new ValidationErrorImpl("error.report.job.source.type.unsupported",
                    null, "Unsupported source type", null));
        }
    }

    public ReportOptionsService getReportOptionsService() {
        return reportOptionsService;
    }

    public void setReportOptionsService(ReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }
}
