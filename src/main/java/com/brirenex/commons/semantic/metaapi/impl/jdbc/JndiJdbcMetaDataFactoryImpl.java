/*
 * Resolves the SQL data source the same way as the plain JDBC factory, through the engine's JDBC
 * data source service, but changes how connections are opened. Each connection is obtained through
 * the driver manager singleton's unlockConnection, given the data source, instead of directly from
 * the data source itself.
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JdbcDataSourceService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.TibcoDriverManagerImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 
 * MetaData factory for JNDI data sources; connections are unlocked through the driver manager.
 * 
 */
public class JndiJdbcMetaDataFactoryImpl extends BaseJdbcMetaDataFactoryImpl {

	@Override
	protected DataSource getSqlDataSource(com.brirenex.jasperserver.api.metadata.common.domain.DataSource jsDataSource)
			throws Exception {
        JdbcDataSourceService jdbcDatasourceService = (JdbcDataSourceService) getEngineService().createDataSourceService((ReportDataSource) jsDataSource);
        return jdbcDatasourceService.getDataSource();
	}

	@Override
	protected Connection getConnectionFromSqlDataSource(DataSource dataSource) throws SQLException {
		// Any SQLException from the unlock step propagates out of this method unchanged.
		return TibcoDriverManagerImpl.getInstance().unlockConnection(dataSource);
	}

	
}
