/*
 * Accepts an imported job when its target URI passes the base report unit check or names existing
 * report options.
 */
package com.brirenex.ji.report.options.export;

import com.brirenex.jasperserver.export.modules.scheduling.ReportJobsImporter;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

public class ReportOptionsJobsImporter extends ReportJobsImporter {
	private ReportOptionsService reportOptionsService;

	protected boolean checkReportUnit(String uri) {
		if (super.checkReportUnit(uri)) {
			return true;
		}
		// Reached only when the base check fails. The report options service must be injected
		// before any import runs.
		return getReportOptionsService().reportOptionsExists(executionContext, uri);
	}


	public ReportOptionsService getReportOptionsService() {
		return reportOptionsService;
	}

	public void setReportOptionsService(ReportOptionsService reportOptionsService) {
		this.reportOptionsService = reportOptionsService;
	}

}
