/*
 * Stand-in for com.brirenex.jasperserver.remote.handlers.ResourceContainer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.handlers;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.remote.ServiceException;

public interface ResourceContainer {

    Resource addSubResource(Resource parent, ResourceDescriptor resourceToSet) throws ServiceException;

    void deleteSubResource(Resource parent, ResourceDescriptor childDescriptor) throws ServiceException;
}
