/*
 * Gives the JDBC metadata base class a javax.sql DataSource taken from the AWS data source service
 * that the engine creates.
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.AwsDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

import javax.sql.DataSource;

public class AwsMetaDataFactoryImpl extends BaseJdbcMetaDataFactoryImpl 
{
	@Override
	protected DataSource getSqlDataSource(
			com.brirenex.jasperserver.api.metadata.common.domain.DataSource jsDataSource) throws Exception {
				
		// The cast assumes the engine returns an AwsDataSourceService for this source, and any
		// failure propagates to the caller.
		AwsDataSourceService service = (AwsDataSourceService) getEngineService().createDataSourceService((ReportDataSource)jsDataSource);
		return service.getDataSource();
	}	
	
}
