/*
 * Adds a securing step to every XMLA connection. Both getConnection overloads open the connection
 * through the parent and look up the repository Mondrian connection for the datasource. They then
 * pass both to the connection service's secureConnection before returning. The service must be a
 * SecureOlapConnectionService and the looked-up connection a SecureMondrianConnection, or the
 * casts throw ClassCastException.
 */
package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapManagementService;
import com.brirenex.jasperserver.war.xmla.XmlaHandlerImpl;
import com.brirenex.ji.ja.security.domain.SecureMondrianConnection;

import mondrian.olap.Connection;
import mondrian.spi.CatalogLocator;
import mondrian.xmla.DataSourcesConfig;
import mondrian.xmla.XmlaException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends the standard xmla handler implementation to insert security related
 * code - get connection
 * 
 */
public class SecureXmlaHandlerImpl extends XmlaHandlerImpl {

	private static final Log log = LogFactory.getLog(SecureXmlaHandlerImpl.class);

	public SecureXmlaHandlerImpl(DataSourcesConfig.DataSources dataSources, CatalogLocator catalogLocator, RepositoryService repository, OlapConnectionService connectionService, OlapManagementService olapManagementService) {
		super(dataSources, catalogLocator, repository, connectionService, olapManagementService);
	}

	@Override
	protected Connection getConnection(DataSourcesConfig.DataSource ds, String catalogUrl, String role) throws XmlaException {
		// No execution context exists here, so null goes to both the lookup and secureConnection.
		ExecutionContext context = null;
		// The parent opens the connection first, so securing is applied to an already-open
		// connection.
		Connection conn = super.getConnection(ds, catalogUrl, role);
		MondrianConnection monConn = lookupXmlaConnection(context, ds);
		SecureMondrianConnection sMonConn = (SecureMondrianConnection) monConn;
		((SecureOlapConnectionService) this.getConnectionService()).secureConnection(context, sMonConn, conn);
		return conn;
	}

	@Override
	protected Connection getConnection(DataSourcesConfig.Catalog catalog, String role) throws XmlaException {
		ExecutionContext context = null;
		Connection conn = super.getConnection(catalog, role);
		// The catalog overload differs only in taking the datasource from the catalog before the
		// same lookup and securing steps.
		DataSourcesConfig.DataSource ds = catalog.getDataSource();
		MondrianConnection monConn = lookupXmlaConnection(context, ds);
		SecureMondrianConnection sMonConn = (SecureMondrianConnection) monConn;
		((SecureOlapConnectionService) this.getConnectionService()).secureConnection(context, sMonConn, conn);
		return conn;
	}
}
