/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.olap.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

public interface MondrianConnection extends OlapClientConnection {

    ResourceReference getDataSource();

    void setDataSource(ResourceReference dataSource);

    ResourceReference getSchema();

    void setSchema(ResourceReference schema);
}
