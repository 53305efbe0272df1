/*
 * Keeps report schedules in step with repository changes. Deleting a report unit or dashboard
 * model removes its jobs, and deleting a report options resource removes that options' jobs.
 * Moving an options resource re-points its jobs to the new URI, while copies and folder moves are
 * ignored. Deletions are skipped entirely while an upgrade run is in progress.
 */
package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.common.util.UpgradeRunMonitor;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryEventListenerSupport;
import com.brirenex.jasperserver.api.metadata.common.service.impl.FolderMoveEvent;
import com.brirenex.jasperserver.api.metadata.common.service.impl.RepositoryExtendListener;
import com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceCopiedEvent;
import com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceMoveEvent;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.report.options.metadata.ReportOptions;

public class SchedulingReportOptionsDeleteListener extends RepositoryEventListenerSupport 
    implements RepositoryExtendListener
{
	/**
	 * Injected via setSchedulingService; every handler that acts calls it without a null check.
	 */
	private ReportOptionsSchedulingInternalService schedulingService;
	
	public void onResourceDelete(Class resourceItf, String resourceURI) {
		if (!UpgradeRunMonitor.isUpgradeRun()) {
			// The report unit and dashboard check comes first, so a type matching both it and
			// ReportOptions takes the report unit path.
			if (ReportUnit.class.isAssignableFrom(resourceItf) || DashboardModelResource.class.isAssignableFrom(resourceItf)) {
				// report units and dashboard resources get their jobs removed
				schedulingService.removeReportUnitJobs(resourceURI);
			} else if (ReportOptions.class.isAssignableFrom(resourceItf)) {
				schedulingService.removeReportOptionsJobs(resourceURI);
			}
		}
	}

	public void resourceMoved(ResourceMoveEvent resourceMove) {
		if (ReportOptions.class.isAssignableFrom(resourceMove.getResourceType())) {
			schedulingService.updateReportOptionsURI(resourceMove.getOldResourceURI(), resourceMove.getNewResourceURI());
		}
	}

	public void resourceCopied( ResourceCopiedEvent copyEvent )
	{
	}
	
	public void folderMoved( FolderMoveEvent folderMove )
	{
	}

	public ReportOptionsSchedulingInternalService getSchedulingService() {
		return schedulingService;
	}

	public void setSchedulingService(
			ReportOptionsSchedulingInternalService schedulingService) {
		this.schedulingService = schedulingService;
	}	
}
