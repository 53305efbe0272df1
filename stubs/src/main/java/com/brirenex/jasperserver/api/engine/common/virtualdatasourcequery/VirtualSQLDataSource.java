/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.VirtualSQLDataSource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery;

import java.sql.SQLException;
import java.util.Set;

import javax.sql.DataSource;

public interface VirtualSQLDataSource extends DataSource {

    String getDatabaseProductName() throws SQLException;

    String getIdentifierQuoteString() throws SQLException;

    Set getCatalogs() throws SQLException;

    Set getSchemas() throws SQLException;

    Set<String> getSubDSTableList(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException;
}
