/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.repository.RepositoryResourceHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Base of the SOAP repository service's handlers, one per resource type: a resource's descriptor holds its common
 * fields, and the handler of its type adds its own.
 */
package com.brirenex.jasperserver.ws.axis2.repository;

import java.util.Map;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.ws.axis2.RepositoryServiceContext;
import com.brirenex.jasperserver.ws.axis2.WSException;

public abstract class RepositoryResourceHandler {

    public abstract Class getResourceType();

    public ResourceDescriptor describe(Resource resource, Map arguments, RepositoryServiceContext serviceContext)
            throws WSException {
        ResourceDescriptor descriptor = new ResourceDescriptor();
        descriptor.setName(resource.getName());
        descriptor.setLabel(resource.getLabel());
        descriptor.setUriString(resource.getURIString());
        descriptor.setParentFolder(resource.getParentFolder());
        descriptor.setResourceType(resource.getResourceType());
        descriptor.setCreationDate(resource.getCreationDate());
        doDescribe(resource, descriptor, arguments, serviceContext);
        return descriptor;
    }

    protected abstract void doDescribe(Resource resource, ResourceDescriptor descriptor, Map arguments,
            RepositoryServiceContext serviceContext) throws WSException;

    protected abstract void updateResource(Resource resource, ResourceDescriptor descriptor,
            RepositoryServiceContext serviceContext) throws WSException;
}
