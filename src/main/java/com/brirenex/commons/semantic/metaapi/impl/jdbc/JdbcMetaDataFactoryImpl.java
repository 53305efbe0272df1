/*
 * Gives the base metadata factory its SQL data source. It asks the engine service for a data
 * source service and returns the JDBC data source that service holds.
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JdbcDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

import javax.sql.DataSource;

/**
 * 
 * MetaData factory that obtains the SQL data source from the JDBC data source service.
 * 
 */
public class JdbcMetaDataFactoryImpl extends BaseJdbcMetaDataFactoryImpl {

	@Override
	protected DataSource getSqlDataSource(com.brirenex.jasperserver.api.metadata.common.domain.DataSource jsDataSource)
			throws Exception {
        // Both casts are unchecked, so a non-ReportDataSource or a service that is not JDBC-based
        // fails here with ClassCastException.
        JdbcDataSourceService jdbcDatasourceService = (JdbcDataSourceService) getEngineService().createDataSourceService((ReportDataSource) jsDataSource);
        return jdbcDatasourceService.getDataSource();
	}

	
}
