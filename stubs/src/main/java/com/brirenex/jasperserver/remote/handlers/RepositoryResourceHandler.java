/*
 * Stand-in for com.brirenex.jasperserver.remote.handlers.RepositoryResourceHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.handlers;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.remote.ServiceException;

import java.util.Map;

public abstract class RepositoryResourceHandler extends AbstractResourceHandler {

    @Override
    protected void doGet(Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {
    }
}
