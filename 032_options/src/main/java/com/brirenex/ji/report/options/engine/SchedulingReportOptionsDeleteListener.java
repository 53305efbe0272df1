package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.common.util.UpgradeRunMonitor;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryEventListenerSupport;
import com.brirenex.jasperserver.api.metadata.common.service.impl.FolderMoveEvent;
import com.brirenex.jasperserver.api.metadata.common.service.impl.RepositoryExtendListener;
import com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceCopiedEvent;
import com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceMoveEvent;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.report.options.metadata.ReportOptions;

/**
 * <p>Repository event listener implementation to handle report units being deleted to 
 * clean up their related scheduling jobs. And also handle possible report options change
 * in report options folder.</p>
 * 
 */
public class SchedulingReportOptionsDeleteListener extends RepositoryEventListenerSupport implements RepositoryExtendListener {

	/**
	 * Injected through the setter and used by every event handler, so it must be set before events
	 * arrive.
	 */
	private ReportOptionsSchedulingInternalService schedulingService;
	
	public void onResourceDelete(Class resourceItf, String resourceURI) {	
		// The upgrade check comes first so that no scheduling jobs are removed while an upgrade
		// run is in progress, whatever the resource type.
		boolean upgrade = UpgradeRunMonitor.isUpgradeRun();
		if (upgrade) {
			// IGNORE ALL EVENTS IN REPOSITORY DURING UPGRADE
			return;
		}
		// The test is on the event's resource type, so subtypes also match. Deletes of any other
		// resource type leave the jobs alone.
		if (ReportUnit.class.isAssignableFrom(resourceItf)) {
			// REPORT UNIT JOBS ARE REMOVED WHEN REPORT UNITS ARE DELETED
			schedulingService.removeReportUnitJobs(resourceURI);
		} else if (ReportOptions.class.isAssignableFrom(resourceItf)) {
			// REPORT OPTIONS JOBS ARE NAMED BY URI OF REPOSITORY OBJECT, MUST BE REMOVED WHEN
			// REPORT OPTIONS ARE DELETED
			schedulingService.removeReportOptionsJobs(resourceURI);
		}
	}

	public void folderMoved(FolderMoveEvent folderMove) {
		// DO NOTHING
	}

	public void resourceMoved(ResourceMoveEvent resourceMove) {
		// SPECIAL HANDLING FOR REPORT OPTIONS MOVEMENT AND RENAME, WE DON'T DELETE THE CONFIGURED JOB 
		// UNLIKE REPORT UNIT DEFAULT SHARE JOB, BUT WE NEED TO FIX THE URI
		if (ReportOptions.class.isAssignableFrom(resourceMove.getResourceType())) {
			// Jobs are re-pointed from the old URI to the new one, so a move or rename keeps them.
			// A delete removes them instead.
			schedulingService.updateReportOptionsURI(resourceMove.getOldResourceURI(), resourceMove.getNewResourceURI());
		}
	}
	
	public void resourceCopied(ResourceCopiedEvent event) {
		// DO NOTHING
	}
	
	public ReportOptionsSchedulingInternalService getSchedulingService() {
		return schedulingService;
	}

	public void setSchedulingService(
			ReportOptionsSchedulingInternalService schedulingService) {
		this.schedulingService = schedulingService;
	}

}
