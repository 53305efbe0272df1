/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.RepoReportUnit,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

public class RepoReportUnit extends RepoResource {

    private RepoResource dataSource;

    protected Class getClientItf() {
        return ReportUnit.class;
    }

    public RepoResource getDataSource() {
        return dataSource;
    }

    public void setDataSource(RepoResource dataSource) {
        this.dataSource = dataSource;
    }

    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);
        ((ReportUnit) clientRes).setDataSource(getClientReference(dataSource, resourceFactory));
    }

    protected void copyFrom(Resource clientRes, ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);
        dataSource = getReference(((ReportUnit) clientRes).getDataSource(), RepoResource.class, referenceResolver);
    }
}
