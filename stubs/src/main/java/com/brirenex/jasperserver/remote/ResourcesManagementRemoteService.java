/*
 * Stand-in for the host server's registry of SOAP resource handlers (com.brirenex.jasperserver), which
 * AbstractResourceHandler and RESTJobSummary.getResourcesManagementRemoteService() return. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;

import java.util.Map;

public interface ResourcesManagementRemoteService {

    ResourceHandler getHandler(String wsType);

    ResourceDescriptor createResourceDescriptor(ResourceReference reference, Map options) throws ServiceException;

    Resource locateResource(String uri);
}
