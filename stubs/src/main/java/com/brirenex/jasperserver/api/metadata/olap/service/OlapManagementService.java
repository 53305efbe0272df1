/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.olap.service.OlapManagementService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.olap.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;

public interface OlapManagementService {

    void flushOlapCache();

    void notifySchemaUse(ExecutionContext context, MondrianConnection connection);
}
