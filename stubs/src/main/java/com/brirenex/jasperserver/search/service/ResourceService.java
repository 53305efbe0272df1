/*
 * Stand-in for com.brirenex.jasperserver.search.service.ResourceService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.service;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.search.common.ResourceDetails;

import java.util.List;

/**
 * Resource operations of the repository pages: details of a resource, deletion of resources.
 */
public class ResourceService {
    private RepositoryService repositoryService;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public ResourceDetails getResourceDetails(Resource resource) {
        return new ResourceDetails(resource);
    }

    public void delete(List<Resource> resources) {
        for (Resource resource : resources) {
            repositoryService.deleteResource(null, resource.getURIString());
        }
    }
}
