/*
 * Repository form of a data definer unit that reuses the report unit persistence and also acts as
 * a report data source. getClientItf reports DataDefinerUnit as the client interface, and both
 * copy directions only defer to the report unit logic, adding no fields of their own.
 */
package com.brirenex.commons.semantic.impl.hibernate;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.RepoReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.datasource.RepoReportDataSource;

public class RepoDataDefinerUnit extends RepoReportUnit implements
        RepoReportDataSource {

    protected Class getClientItf() {
        return DataDefinerUnit.class;
    }

    @Override
    protected void copyFrom(Resource clientRes,
                            ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);


    }

    @Override
    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);


    }

}
