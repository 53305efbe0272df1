/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.repository.ReportUnitHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Updating report units through the SOAP service is not part of this stand-in.
 */
package com.brirenex.jasperserver.ws.axis2.repository;

import java.util.Map;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.ws.axis2.RepositoryServiceContext;
import com.brirenex.jasperserver.ws.axis2.WSException;

public class ReportUnitHandler extends RepositoryResourceHandler {

    public Class getResourceType() {
        return ReportUnit.class;
    }

    protected void doDescribe(Resource resource, ResourceDescriptor descriptor, Map arguments,
            RepositoryServiceContext serviceContext) throws WSException {
        descriptor.setWsType("reportUnit");
    }

    protected void updateResource(Resource resource, ResourceDescriptor descriptor,
            RepositoryServiceContext serviceContext) throws WSException {
        throw new WSException("Updating report units through web services is not supported here");
    }
}
