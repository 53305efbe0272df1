/*
 * Stand-in for the host server's resource management remote service (bean resourcesManagementRemoteService,
 * com.brirenex.jasperserver), which RESTJobSummary.getResourcesManagementRemoteService() returns. It locates
 * resources and folders in the repository; resource handlers and descriptors are not part of this stand-in.
 */
package com.brirenex.jasperserver.remote;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;

import java.util.Map;

public class ResourcesManagementRemoteServiceImpl implements ResourcesManagementRemoteService {

    private RepositoryService repository;

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public ResourceHandler getHandler(String wsType) {
        throw new UnsupportedOperationException("No resource handlers in this stand-in");
    }

    public ResourceDescriptor createResourceDescriptor(ResourceReference reference, Map options) throws ServiceException {
        throw new UnsupportedOperationException("No resource descriptors in this stand-in");
    }

    /**
     * The resource, else the folder, at the URI; null when there is neither.
     */
    public Resource locateResource(String uri) {
        Resource resource = repository.getResource(null, uri);
        return resource != null ? resource : repository.getFolder(null, uri);
    }
}
