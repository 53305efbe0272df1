package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.metadata.common.service.impl.BaseRepositoryListener;
import com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceMoveEvent;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryUtils;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.report.options.metadata.ReportOptionsInternalService;

/**
 * Keeps report options in step with their report unit when the unit is moved.
 */
public class ReportUnitRepositoryListener extends BaseRepositoryListener {

    private ReportOptionsInternalService optionsService;

    /**
     * Called by the repository service when a resource is moved.
     * 
     * @param resourceMove
     *            info about the move
     */
    public void resourceMoved(ResourceMoveEvent resourceMove) {
        
        // Only report units and their subtypes are handled; other moved resources are ignored.
        if (ReportUnit.class.isAssignableFrom(resourceMove.getResourceType())) {
            //The moved resource is a report unit
            String oldReportUnitURI = resourceMove.getOldResourceURI();
            // Example: with old base /a/b, /a/b/report matches, but /a/b/c/report does not,
            // because its parent is /a/b/c.
            if (RepositoryUtils.getParentPath(oldReportUnitURI).equals(resourceMove.getOldBaseURI())) {
                //only when the report unit sits directly under the old base folder
                getOptionsService().moveReportUnitOptions(oldReportUnitURI, resourceMove.getNewBaseURI());
            }
        } 
    }

    
	/**
	 * @return optionsService
	 */
	public ReportOptionsInternalService getOptionsService() {
		return optionsService;
	}
	
	
	/**
	 * @param optionsService the optionsService to set
	 */
	public void setOptionsService(ReportOptionsInternalService optionsService) {
		this.optionsService = optionsService;
	}
}
