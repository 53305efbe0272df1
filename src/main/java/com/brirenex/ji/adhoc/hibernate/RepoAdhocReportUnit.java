/*
 * Stores a report unit together with the ad hoc state it was made from, and maps it to a client
 * AdhocReportUnit. copyTo adds a client copy of the state after the base copy, and only when a
 * state is set. copyFrom copies only what the base class copies and leaves the state as it is.
 */
package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.RepoReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.datasource.RepoReportDataSource;
import com.brirenex.ji.adhoc.AdhocReportUnit;

public class RepoAdhocReportUnit extends RepoReportUnit implements RepoReportDataSource {
    private RepoAdhocState adhocState;

    public RepoAdhocState getAdhocState() {
        return adhocState;
    }

    public void setAdhocState(RepoAdhocState adhocState) {
        this.adhocState = adhocState;
    }

    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);
        AdhocReportUnit reportUnit = (AdhocReportUnit) clientRes;
        if (adhocState!= null) reportUnit.setAdhocState(adhocState.copyToClient());
    }

    protected void copyFrom(Resource clientRes, ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);
        AdhocReportUnit clientARU = (AdhocReportUnit) clientRes;
    }

    /**
     * Names AdhocReportUnit as the client type that copyTo and copyFrom cast to.
     */
    protected Class getClientItf() {
        return AdhocReportUnit.class;
    }
}
