/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.olap.domain.client.MondrianConnectionImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.olap.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;

public class MondrianConnectionImpl extends ResourceImpl implements MondrianConnection {

    private ResourceReference dataSource;
    private ResourceReference schema;

    protected Class getImplementingItf() {
        return MondrianConnection.class;
    }

    public ResourceReference getDataSource() {
        return dataSource;
    }

    public void setDataSource(ResourceReference dataSource) {
        this.dataSource = dataSource;
    }

    public ResourceReference getSchema() {
        return schema;
    }

    public void setSchema(ResourceReference schema) {
        this.schema = schema;
    }
}
