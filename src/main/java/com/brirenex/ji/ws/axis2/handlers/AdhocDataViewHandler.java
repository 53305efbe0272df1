/*
 * Registers ad hoc data view resources with the repository web service for read-only use.
 * Describing one only tags it with a type name. Any attempt to update one through the service
 * throws, so these resources must be changed in the server itself.
 */
package com.brirenex.ji.ws.axis2.handlers;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.ws.axis2.RepositoryServiceContext;
import com.brirenex.jasperserver.ws.axis2.WSException;
import com.brirenex.jasperserver.ws.axis2.repository.RepositoryResourceHandler;
import com.brirenex.ji.adhoc.AdhocDataView;

import java.util.Map;

public class AdhocDataViewHandler extends RepositoryResourceHandler {

    public Class getResourceType() {
        return AdhocDataView.class;
    }

    protected void doDescribe(Resource resource, ResourceDescriptor descriptor, Map arguments, RepositoryServiceContext serviceContext) throws WSException {
        // Only the type name is added; the base handler fills every other descriptor field.
        descriptor.setWsType("adhocDataView");
    }

    protected void updateResource(Resource resource, ResourceDescriptor descriptor, RepositoryServiceContext serviceContext) throws WSException {
        throw new UnsupportedOperationException("Updating AdhocDataView through web-services is currently not supported. Use JasperReports Server.");
    }
}
