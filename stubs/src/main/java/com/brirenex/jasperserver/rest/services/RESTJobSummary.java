/*
 * Stand-in for com.brirenex.jasperserver.rest.services.RESTJobSummary,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.rest.services;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.remote.ResourcesManagementRemoteService;
import com.brirenex.jasperserver.rest.RESTAbstractService;

public class RESTJobSummary extends RESTAbstractService {

    private ResourcesManagementRemoteService resourcesManagementRemoteService;

    protected boolean isValidUri(String reportUri) {
        Resource resource = getResourcesManagementRemoteService().locateResource(reportUri);
        return resource != null && ReportUnit.class.getName().equals(resource.getResourceType());
    }

    public ResourcesManagementRemoteService getResourcesManagementRemoteService() {
        return resourcesManagementRemoteService;
    }

    public void setResourcesManagementRemoteService(ResourcesManagementRemoteService resourcesManagementRemoteService) {
        this.resourcesManagementRemoteService = resourcesManagementRemoteService;
    }
}
