/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.olap.service.impl.OlapManagementServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.olap.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapManagementService;

public class OlapManagementServiceImpl implements OlapManagementService {

    protected interface MondrianConnectionAction {
        void act(MondrianConnection connection);
    }

    protected Class getMondrianConnectionClass() {
        return MondrianConnection.class;
    }

    protected void actIfRelatedToMondrianConnection(Resource resource, MondrianConnectionAction act) {
        if (getMondrianConnectionClass().isInstance(resource)) {
            act.act((MondrianConnection) resource);
        }
    }

    // The OLAP engine is an outside stand-in that keeps no cache and no schemas.

    public void flushOlapCache() {
    }

    public void notifySchemaUse(ExecutionContext context, MondrianConnection connection) {
    }
}
