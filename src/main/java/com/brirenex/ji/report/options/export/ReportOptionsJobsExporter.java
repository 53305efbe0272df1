/*
 * Exports the scheduled jobs of report options resources alongside those of report units. A folder
 * walk runs the base processing first, then lists the report options in that folder and exports
 * each one's jobs. A report options resource passed on its own goes to the same step.
 */
package com.brirenex.ji.report.options.export;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.export.modules.scheduling.ReportJobsExporter;
import com.brirenex.ji.report.options.engine.ReportOptionsSchedulingService;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.List;

public class ReportOptionsJobsExporter extends ReportJobsExporter {

	protected void processResource(Resource parentFolder) {
		if (parentFolder instanceof ReportOptions) {
			processReportOptions(parentFolder.getURIString());
		} else {
			super.processResource(parentFolder);
		}
	}

	protected void processReportOptions(String uri) {
		// The shared exportedURIs set stops a URI reached both directly and through its folder
		// from being written twice.
		if (exportedURIs.contains(uri)) {
			return;
		}

		ReportSchedulingService reportScheduler = configuration.getReportScheduler();
		// Only the report options scheduler can list jobs by options URI, so any other scheduler
		// ends the export with an error.
		if (!(reportScheduler instanceof ReportOptionsSchedulingService)) {
			throw new JSException("A com.brirenex.ji.report.options.engine.ReportOptionsSchedulingService implementation is required as report scheduler service");
		}

		ReportOptionsSchedulingService optionsScheduler =
			(ReportOptionsSchedulingService) reportScheduler;

		List jobs = optionsScheduler.getOptionsScheduledJobs(executionContext, uri);
		// A null or empty job list is only logged. The URI is not recorded and gets no index
		// entry.
		if (jobs == null || jobs.isEmpty()) {
			commandOut.debug("Report options " + uri + " does not have any scheduled jobs");
		} else {
			exportJobs(uri, jobs);
			writeIndexReportUnitEntry(uri);
			exportedURIs.add(uri);
			commandOut.info("Exported " + jobs.size() + " job(s) for the " + uri + " report options");
		}
	}

	protected void processFolderResources(String folderURI) {
		super.processFolderResources(folderURI);

		//now process ReportOptions
		FilterCriteria filter = FilterCriteria.createFilter(ReportOptions.class);
		// Limits the search to report options whose parent is this folder.
		filter.addFilterElement(FilterCriteria.createParentFolderFilter(folderURI));

		ResourceLookup[]  reportOptions = configuration.getRepository().findResource(executionContext, filter);
		if (reportOptions != null && reportOptions.length > 0) 
			for (int i = 0; i < reportOptions.length; i++) {
				ResourceLookup reportOption = reportOptions[i];
				processReportOptions(reportOption.getURIString());
			}
		
	}
}
