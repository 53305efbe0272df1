/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.olap.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.olap.domain.OlapUnit;
import com.teldemex.jpivot.olap.model.OlapModel;
import mondrian.olap.Connection;
import org.olap4j.OlapConnection;

public interface OlapConnectionService {

    OlapConnection getOlapConnection(ExecutionContext context, String resourceName);

    Connection getOlap4jMondrianConnection(ExecutionContext context, String resourceName);

    OlapModel createOlapModel(ExecutionContext context, OlapUnit olapUnit);

    Resource dereference(ExecutionContext context, ResourceReference reference);
}
