/*
 * Stand-in for com.brirenex.jasperserver.remote.handlers.AbstractResourceHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.handlers;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.remote.ResourceHandler;
import com.brirenex.jasperserver.remote.ResourcesManagementRemoteService;
import com.brirenex.jasperserver.remote.ServiceException;

import java.util.Map;

public abstract class AbstractResourceHandler implements ResourceHandler {

    @javax.annotation.Resource(name = "concreteRepository")
    private RepositoryService repository;

    private ResourcesManagementRemoteService resourcesManagementRemoteService;

    @Override
    public ResourceDescriptor get(Resource resource, Map options) throws ServiceException {
        ResourceDescriptor descriptor = new ResourceDescriptor();
        descriptor.setName(resource.getName());
        descriptor.setLabel(resource.getLabel());
        descriptor.setUriString(resource.getURIString());
        descriptor.setParentFolder(resource.getParentFolder());
        descriptor.setResourceType(resource.getResourceType());
        descriptor.setCreationDate(resource.getCreationDate());
        doGet(resource, descriptor, options);
        return descriptor;
    }

    protected abstract void doGet(Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException;

    protected void updateResource(Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {
        if (descriptor.getLabel() != null) {
            resource.setLabel(descriptor.getLabel());
        }
    }

    protected Resource createChildResource(ResourceDescriptor childDescriptor) throws ServiceException {
        ResourceHandler handler = getResourcesManagementRemoteService().getHandler(childDescriptor.getWsType());
        if (!(handler instanceof AbstractResourceHandler)) {
            throw new ServiceException("No handler for resource type " + childDescriptor.getWsType());
        }
        Resource child = repository.newResource(null, handler.getResourceType());
        child.setName(childDescriptor.getName());
        child.setParentFolder(childDescriptor.getParentFolder());
        ((AbstractResourceHandler) handler).updateResource(child, childDescriptor, null);
        return child;
    }

    public ResourcesManagementRemoteService getResourcesManagementRemoteService() {
        return resourcesManagementRemoteService;
    }

    public void setResourcesManagementRemoteService(ResourcesManagementRemoteService resourcesManagementRemoteService) {
        this.resourcesManagementRemoteService = resourcesManagementRemoteService;
    }
}
