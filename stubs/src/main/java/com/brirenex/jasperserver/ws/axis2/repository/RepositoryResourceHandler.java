/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.repository.RepositoryResourceHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Base of the SOAP repository service's handlers, one per resource type.
 */
package com.brirenex.jasperserver.ws.axis2.repository;

import java.util.Map;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.ws.axis2.RepositoryServiceContext;
import com.brirenex.jasperserver.ws.axis2.WSException;

public abstract class RepositoryResourceHandler {

    public abstract Class getResourceType();

    protected abstract void doDescribe(Resource resource, ResourceDescriptor descriptor, Map arguments,
            RepositoryServiceContext serviceContext) throws WSException;

    protected abstract void updateResource(Resource resource, ResourceDescriptor descriptor,
            RepositoryServiceContext serviceContext) throws WSException;
}
