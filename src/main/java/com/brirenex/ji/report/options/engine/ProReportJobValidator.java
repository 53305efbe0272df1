/*
 * Validates a report job by accepting a source URI that names either an existing report unit or
 * existing report options. Only when both lookups fail is an error added.
 */
package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.common.domain.ValidationErrors;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;
import com.brirenex.jasperserver.api.engine.scheduling.DefaultReportJobValidator;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

public class ProReportJobValidator extends DefaultReportJobValidator {
    private ReportOptionsService reportOptionsService;

	/**
	 * The options lookup runs only when no ReportUnit exists at the URI. Both checks pass a null
	 * context.
	 */
	protected void validateReportURI(ValidationErrors errors, String reportUnitURI) {
		if (
			!getRepository().resourceExists(null, reportUnitURI, ReportUnit.class) 
			&& !getReportOptionsService().reportOptionsExists(null, reportUnitURI)
		){
            // The error carries the URI as its message argument and is attached to the
            // source.reportUnitURI field.
            errors.add(new ValidationErrorImpl(
                    "error.report.job.report.inexistent", 
                    new Object[] {reportUnitURI}, 
                    null, 
                    "source.reportUnitURI")
           );
        }
    }

    
    /**
     * @return reportOptionsService
     */
    public ReportOptionsService getReportOptionsService() {
        return reportOptionsService;
    }

    
    /**
     * @param reportOptionsService the reportOptionsService to set
     */
    public void setReportOptionsService(ReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }
}
