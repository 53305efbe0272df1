package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryEventListenerSupport;
import com.brirenex.jasperserver.api.metadata.common.service.impl.FolderMoveEvent;
import com.brirenex.jasperserver.api.metadata.common.service.impl.RepositoryListener;
import com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceCopiedEvent;
import com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceMoveEvent;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.util.upgrade.UpgradeRunMonitor;

/**
 * Removes or repoints scheduled jobs when report units or report options are deleted or moved.
 */
public class SchedulingReportOptionsDeleteListener extends RepositoryEventListenerSupport implements RepositoryListener {
    private ReportOptionsSchedulingInternalService schedulingService;

    
    /**
     * The repository service calls this method when a resource is deleted.
     * 
     * @param resourceItf
     *            the type of resource (interface) 
     * @param resourceURI
     *            the URI of the deleted resource
     */   
	public void onResourceDelete(Class resourceItf, String resourceURI) {
		// During an upgrade run, deletions leave all jobs untouched.
		if (!UpgradeRunMonitor.isUpgradeRun()) {
	    	if (ReportUnit.class.isAssignableFrom(resourceItf)) {
	    		//The deleted resource is a report unit.
	    		schedulingService.removeReportUnitJobs(resourceURI);
	    	} else if (ReportOptions.class.isAssignableFrom(resourceItf)) {
	    		//The deleted resource is a report options.
	    		schedulingService.removeReportOptionsJobs(resourceURI);
	    	}
		}
	}
	

	/**
	 * Copied resources leave jobs unchanged.
	 */
	public void resourceCopied(ResourceCopiedEvent event) {	}

	
	/**
	 * Folder moves leave jobs unchanged here.
	 */
	public void folderMoved(FolderMoveEvent folderMove) { }

	
	/**
	 * Only moved report options repoint their jobs. Moved report units are not handled here, and
	 * this path does not check the upgrade flag.
	 */
	public void resourceMoved(ResourceMoveEvent resourceMove) {
		if (ReportOptions.class.isAssignableFrom(resourceMove.getResourceType())) {
    		schedulingService.updateReportOptionsURI(
    				resourceMove.getOldResourceURI(), resourceMove.getNewResourceURI());
		}
	}


	/**
	 * @return schedulingService
	 */
	public ReportOptionsSchedulingInternalService getSchedulingService() {
		return schedulingService;
	}
	
	
	/**
	 * @param schedulingService the schedulingService to set
	 */
	public void setSchedulingService(ReportOptionsSchedulingInternalService schedulingService) {
		this.schedulingService = schedulingService;
	}
}
