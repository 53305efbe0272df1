/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.olap.domain.impl.hibernate.RepoMondrianConnection,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.olap.domain.impl.hibernate;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFileResource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;

public class RepoMondrianConnection extends RepoResource {

    private RepoResource dataSource;
    private RepoFileResource schema;

    protected Class getClientItf() {
        return MondrianConnection.class;
    }

    public RepoResource getDataSource() {
        return dataSource;
    }

    public void setDataSource(RepoResource dataSource) {
        this.dataSource = dataSource;
    }

    public RepoFileResource getSchema() {
        return schema;
    }

    public void setSchema(RepoFileResource schema) {
        this.schema = schema;
    }

    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);
        MondrianConnection connection = (MondrianConnection) clientRes;
        connection.setDataSource(getClientReference(dataSource, resourceFactory));
        connection.setSchema(getClientReference(schema, resourceFactory));
    }

    protected void copyFrom(Resource clientRes, ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);
        MondrianConnection connection = (MondrianConnection) clientRes;
        dataSource = getReference(connection.getDataSource(), RepoResource.class, referenceResolver);
        schema = (RepoFileResource) getReference(connection.getSchema(), RepoFileResource.class, referenceResolver);
    }
}
