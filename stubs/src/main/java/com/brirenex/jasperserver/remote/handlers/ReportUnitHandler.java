/*
 * Stand-in for com.brirenex.jasperserver.remote.handlers.ReportUnitHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.handlers;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.remote.ServiceException;

import java.util.Map;

public class ReportUnitHandler extends RepositoryResourceHandler implements ResourceContainer {

    @Override
    public Class getResourceType() {
        return ReportUnit.class;
    }

    @Override
    public void updateResource(Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {
        super.updateResource(resource, descriptor, options);
    }

    @Override
    public Resource addSubResource(Resource parent, ResourceDescriptor resourceToSet) throws ServiceException {
        throw new UnsupportedOperationException("Report unit children are not available in this stand-in");
    }

    @Override
    public void deleteSubResource(Resource parent, ResourceDescriptor childDescriptor) throws ServiceException {
        throw new UnsupportedOperationException("Report unit children are not available in this stand-in");
    }
}
