/*
 * Stand-in for com.brirenex.jasperserver.war.xmla.XmlaHandlerImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.xmla;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianXMLADefinition;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapManagementService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;

import mondrian.olap.Connection;
import mondrian.spi.CatalogLocator;
import mondrian.xmla.DataSourcesConfig;
import mondrian.xmla.XmlaException;
import mondrian.xmla.XmlaHandler;

/*
 * Connections for an XMLA data source come from the repository: the XMLA definition whose catalog
 * the data source names ("DataSource=<catalog>" in its DataSourceInfo) points at the Mondrian
 * connection resource, which the OLAP connection service opens.
 */
public class XmlaHandlerImpl extends XmlaHandler {

    private final RepositoryService repository;
    private final OlapConnectionService connectionService;
    private final OlapManagementService olapManagementService;

    public XmlaHandlerImpl(DataSourcesConfig.DataSources dataSources, CatalogLocator catalogLocator, RepositoryService repository,
            OlapConnectionService connectionService, OlapManagementService olapManagementService) {
        super(dataSources, catalogLocator, "cxmla");
        this.repository = repository;
        this.connectionService = connectionService;
        this.olapManagementService = olapManagementService;
    }

    protected Connection getConnection(DataSourcesConfig.DataSource ds, String catalogUrl, String role) throws XmlaException {
        MondrianConnection monConn = lookupXmlaConnection(null, ds);
        return connectionService.getOlap4jMondrianConnection(null, monConn.getURIString());
    }

    protected Connection getConnection(DataSourcesConfig.Catalog catalog, String role) throws XmlaException {
        return getConnection(catalog.getDataSource(), null, role);
    }

    protected MondrianConnection lookupXmlaConnection(ExecutionContext context, DataSourcesConfig.DataSource ds) {
        String dataSourceInfo = ds.getDataSourceInfo();
        List lookups = repository.loadResourcesList(context, FilterCriteria.createFilter(MondrianXMLADefinition.class));
        if (lookups != null && dataSourceInfo != null) {
            for (Object lookup : lookups) {
                MondrianXMLADefinition xmlaDef = (MondrianXMLADefinition) repository.getResource(context,
                        ((ResourceLookup) lookup).getURIString());
                if (dataSourceInfo.contains("DataSource=" + xmlaDef.getCatalog())) {
                    return (MondrianConnection) connectionService.dereference(context, xmlaDef.getMondrianConnection());
                }
            }
        }
        throw new XmlaException("Mondrian XMLA Definition not found for " + dataSourceInfo, null);
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public OlapConnectionService getConnectionService() {
        return connectionService;
    }

    public OlapManagementService getOlapManagementService() {
        return olapManagementService;
    }
}
