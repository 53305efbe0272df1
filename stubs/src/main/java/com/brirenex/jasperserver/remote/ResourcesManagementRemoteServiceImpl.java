/*
 * Stand-in for the host server's resource management remote service (bean resourcesManagementRemoteService,
 * com.brirenex.jasperserver), which RESTJobSummary.getResourcesManagementRemoteService() returns. It locates
 * resources and folders in the repository, keeps the resource handlers by the web services type they describe, and
 * describes a referenced resource through the handler of its most specific type.
 */
package com.brirenex.jasperserver.remote;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourcesManagementRemoteServiceImpl implements ResourcesManagementRemoteService {

    private RepositoryService repository;
    private Map<String, ResourceHandler> handlers = new LinkedHashMap<String, ResourceHandler>();

    public void setHandlers(Map<String, ResourceHandler> handlers) {
        this.handlers = handlers;
    }

    /** More handlers, by the web services type they describe. */
    public void addHandlers(Map<String, ResourceHandler> moreHandlers) {
        handlers.putAll(moreHandlers);
    }

    /**
     * The handler of the most specific type the resource is of, or null.
     */
    public ResourceHandler getHandler(Resource resource) {
        ResourceHandler found = null;
        for (ResourceHandler handler : handlers.values()) {
            if (handler.getResourceType().isInstance(resource)
                    && (found == null || found.getResourceType().isAssignableFrom(handler.getResourceType()))) {
                found = handler;
            }
        }
        return found;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public ResourceHandler getHandler(String wsType) {
        return handlers.get(wsType);
    }

    /**
     * The referenced resource (kept with its owner, or in the repository) described by its handler, or by its own
     * fields when none is registered for it; a repository resource is marked as referenced.
     */
    public ResourceDescriptor createResourceDescriptor(ResourceReference reference, Map options) throws ServiceException {
        Resource resource = reference.isLocal() ? reference.getLocalResource() : repository.getResource(null, reference.getReferenceURI());
        ResourceDescriptor descriptor;
        if (resource != null && getHandler(resource) != null) {
            descriptor = getHandler(resource).get(resource, options);
        } else {
            descriptor = new ResourceDescriptor();
            descriptor.setUriString(reference.getTargetURI());
            if (resource != null) {
                descriptor.setName(resource.getName());
                descriptor.setLabel(resource.getLabel());
                descriptor.setResourceType(resource.getResourceType());
            }
        }
        if (!reference.isLocal()) {
            descriptor.setIsReference(true);
            descriptor.setReferenceUri(reference.getReferenceURI());
        }
        return descriptor;
    }

    /**
     * The resource, else the folder, at the URI; null when there is neither.
     */
    public Resource locateResource(String uri) {
        Resource resource = repository.getResource(null, uri);
        return resource != null ? resource : repository.getFolder(null, uri);
    }
}
