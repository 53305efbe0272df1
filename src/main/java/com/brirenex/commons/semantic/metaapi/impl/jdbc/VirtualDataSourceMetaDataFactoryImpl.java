/*
 * Adapts the base metadata factory to virtual data sources, which the engine's data source service
 * resolves into a VirtualSQLDataSource. Vendor name, quoting, catalogs, schemas and the
 * per-sub-source table list are read from that object. When it cannot be obtained, the code falls
 * back to the inherited properties or returns null. Table names are also escaped before metadata
 * lookups.
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.VirtualSQLDataSource;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JdbcDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

/**
 * 
 * MetaData factory for virtual data sources.
 * 
 */
public class VirtualDataSourceMetaDataFactoryImpl extends BaseJdbcMetaDataFactoryImpl {
	@Override
	protected DataSource getSqlDataSource(com.brirenex.jasperserver.api.metadata.common.domain.DataSource jsDataSource)
			throws Exception {
        // The cast to VirtualReportDataSource throws ClassCastException for any other kind of data
        // source.
        JdbcDataSourceService jdbcDatasourceService = (JdbcDataSourceService) getEngineService().createDataSourceService((VirtualReportDataSource) jsDataSource);
        return jdbcDatasourceService.getDataSource();
	}

    @Override
    public Properties getDatasourceProperties(com.brirenex.jasperserver.api.metadata.common.domain.DataSource dataSource) {
        if (dataSource instanceof VirtualReportDataSource) {
            try {
                VirtualSQLDataSource sqlDataSource = (VirtualSQLDataSource) getSqlDataSource(dataSource);
                Properties props = new Properties();
                props.setProperty("DSVendor", sqlDataSource.getDatabaseProductName());
                props.setProperty("NameQuoteChar", sqlDataSource.getIdentifierQuoteString());
                props.setProperty("ValueQuoteChar", "'");
                Set catalogs = sqlDataSource.getCatalogs();
                // Catalogs and schemas are added only when non-empty, so callers then see no
                // DB_CATALOGS or DB_SCHEMAS key at all rather than an empty value.
                if (catalogs != null && !catalogs.isEmpty()) {  
                	props.setProperty("DB_CATALOGS", serializeSet(catalogs));
                }
                Set schemas = sqlDataSource.getSchemas();
                if (schemas != null && !schemas.isEmpty()) {  
                	props.setProperty("DB_SCHEMAS", serializeSet(schemas));
                }
                return props;
            } catch (Exception e) {
                // Any failure here, including a resolved data source that is not a
                // VirtualSQLDataSource, discards the partial properties and returns the inherited
                // ones instead.
                return super.getDatasourceProperties(dataSource);
            }
        }
        return super.getDatasourceProperties(dataSource);

    }

    @Override
    public Set<String> getSubDSTableList(com.brirenex.jasperserver.api.metadata.common.domain.DataSource dataSource, String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        if (dataSource instanceof VirtualReportDataSource) {

            try {
                VirtualSQLDataSource sqlDataSource = (VirtualSQLDataSource) getSqlDataSource(dataSource);
                return sqlDataSource.getSubDSTableList(catalog, schemaPattern, tableNamePattern, types);
            } catch (Exception e) {
                log.debug("Unable to retrieve original table list.  Use the table list from VDS instead.");
            }
        }
        // Returns null, not an empty set, when no list is available, either because the source is
        // not virtual or because the lookup failed, so callers must check for it.
        return null;
    }

    
    /*
     * Escapes underscores in the table name so they are matched literally
     * in metadata lookup patterns.
     */
    @Override
    protected String formatTableName(String origTableName) {
    	String tableName = super.formatTableName(origTableName);
		
		// In JDBC metadata patterns an underscore matches any single character, so ORDER_ITEMS
		// would also match ORDERXITEMS. Escaping gives ORDER\_ITEMS, which matches only the
		// literal name.
		return tableName.replace("_", "\\_");
    }
	
}
