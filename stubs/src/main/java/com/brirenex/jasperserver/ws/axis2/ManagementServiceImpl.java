/*
 * Stand-in for the host server's SOAP repository service (bean managementServiceImpl, com.brirenex.jasperserver):
 * the service context its resource handlers are given. It finds the handler registered for a resource's type and
 * has it describe the resource. Listing folders through SOAP requests is not part of this stand-in.
 */
package com.brirenex.jasperserver.ws.axis2;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.ws.axis2.repository.RepositoryResourceHandler;

import java.util.List;
import java.util.Map;

public class ManagementServiceImpl implements RepositoryServiceContext {

    private final RepositoryHelper repositoryHelper = new RepositoryHelper();
    private List<RepositoryResourceHandler> handlers;

    public void setHandlers(List<RepositoryResourceHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public RepositoryHelper getRepositoryHelper() {
        return repositoryHelper;
    }

    public RepositoryResourceHandler getHandler(Class resourceType) throws WSException {
        for (RepositoryResourceHandler handler : handlers) {
            if (handler.getResourceType().isAssignableFrom(resourceType)) {
                return handler;
            }
        }
        throw new WSException("No handler for resource type " + resourceType.getName());
    }

    public ResourceDescriptor describe(Resource resource, Map arguments) throws WSException {
        return getHandler(resource.getClass()).describe(resource, arguments, this);
    }

    @Override
    public String list(String requestXmlString) {
        throw new UnsupportedOperationException("Listing through the SOAP repository service is not part of this stand-in");
    }
}
