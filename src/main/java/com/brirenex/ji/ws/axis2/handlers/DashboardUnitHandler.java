/*
 * Registers dashboard resources with the repository web service. Describing a dashboard only
 * stamps its type name on the descriptor and adds nothing else. Updating one through the service
 * is accepted but changes nothing. The resource type returned here is what ties this handler to
 * dashboard resources.
 */
package com.brirenex.ji.ws.axis2.handlers;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.ws.axis2.RepositoryServiceContext;
import com.brirenex.jasperserver.ws.axis2.repository.RepositoryResourceHandler;
import com.brirenex.ji.adhoc.DashboardResource;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DashboardUnitHandler extends RepositoryResourceHandler {
    private static final Log log  = LogFactory.getLog(DashboardUnitHandler.class);

    public Class getResourceType() {
        return DashboardResource.class;
    }

    protected void doDescribe(Resource resource, ResourceDescriptor descriptor, Map arguments, RepositoryServiceContext serviceContext) {

        // No dashboard content is exported; the descriptor carries only this type name beyond the
        // base fields.
        descriptor.setWsType("dashboard");
    }

    protected void updateResource(Resource resource, ResourceDescriptor descriptor, RepositoryServiceContext serviceContext) {
        // Nothing to do for dashboards.
    }
}
