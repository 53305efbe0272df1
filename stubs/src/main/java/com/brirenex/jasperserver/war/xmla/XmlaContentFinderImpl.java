/*
 * Stand-in for com.brirenex.jasperserver.war.xmla.XmlaContentFinderImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.xmla;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapManagementService;

public class XmlaContentFinderImpl {

    private RepositoryService repository;
    private OlapConnectionService olapConnectionService;
    private OlapManagementService olapManagementService;

    // the multi-tenant finder overrides this lookup
    public MondrianConnection lookupXmlaConnection(ExecutionContext context, String dataSourceInfo) {
        // Every call to this stub throws UnsupportedOperationException and never returns a
        // connection, so a lookup only gets an answer from a subclass that overrides this method.
        throw new UnsupportedOperationException("XMLA content lookup is not part of this stand-in");
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public OlapConnectionService getOlapConnectionService() {
        return olapConnectionService;
    }

    public void setOlapConnectionService(OlapConnectionService olapConnectionService) {
        this.olapConnectionService = olapConnectionService;
    }

    public OlapManagementService getOlapManagementService() {
        return olapManagementService;
    }

    public void setOlapManagementService(OlapManagementService olapManagementService) {
        this.olapManagementService = olapManagementService;
    }
}
