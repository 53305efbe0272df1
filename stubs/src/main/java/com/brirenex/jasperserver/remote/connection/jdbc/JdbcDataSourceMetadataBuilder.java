/*
 * Stand-in for the host server's metadata of a JDBC data source context (com.brirenex.jasperserver), which these
 * parts plug into: the database's schemas, their tables and the tables' columns (with the database's type names), read
 * through JDBC with the data source's URL, user and password.
 */
package com.brirenex.jasperserver.remote.connection.jdbc;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource;
import com.brirenex.jasperserver.dto.resources.domain.ResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.connection.ContextMetadataBuilder;
import com.brirenex.jasperserver.remote.exception.RemoteException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class JdbcDataSourceMetadataBuilder implements ContextMetadataBuilder<JdbcReportDataSource> {

    @Override
    public Object build(JdbcReportDataSource context, Map<String, String[]> options, Map<String, Object> contextData) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(context.getConnectionUrl(), context.getUsername(), context.getPassword());
        if (context.getDriverClass() != null) {
            dataSource.setDriverClassName(context.getDriverClass());
        }
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            Map<String, Map<String, List<SchemaElement>>> schemas = new LinkedHashMap<String, Map<String, List<SchemaElement>>>();
            try (ResultSet columns = metaData.getColumns(null, null, "%", "%")) {
                while (columns.next()) {
                    schemas.computeIfAbsent(columns.getString("TABLE_SCHEM"), s -> new LinkedHashMap<String, List<SchemaElement>>())
                            .computeIfAbsent(columns.getString("TABLE_NAME"), t -> new ArrayList<SchemaElement>())
                            .add(new ResourceSingleElement().setType(columns.getString("TYPE_NAME")).setName(columns.getString("COLUMN_NAME")));
                }
            }
            List<SchemaElement> schemaGroups = new ArrayList<SchemaElement>();
            for (Map.Entry<String, Map<String, List<SchemaElement>>> schema : schemas.entrySet()) {
                List<SchemaElement> tables = new ArrayList<SchemaElement>();
                for (Map.Entry<String, List<SchemaElement>> table : schema.getValue().entrySet()) {
                    tables.add(new ResourceGroupElement().setElements(table.getValue()).setName(table.getKey()));
                }
                schemaGroups.add(new ResourceGroupElement().setElements(tables).setName(schema.getKey()));
            }
            return new ResourceGroupElement().setElements(schemaGroups);
        } catch (SQLException e) {
            throw new RemoteException(e);
        }
    }
}
