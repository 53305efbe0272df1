/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JdbcDataSourceService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call:
 * the service of a JDBC data source, which hands a report one connection of its data source.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.JSExceptionWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRParameter;

public class JdbcDataSourceService extends BaseJdbcDataSource {

    private final DataSource dataSource;
    private Connection connection;

    public JdbcDataSourceService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Opens a connection (once per service) and passes it as the report connection.
     */
    public void setReportParameterValues(Map parameterValues) {
        try {
            if (connection == null || connection.isClosed()) {
                connection = TibcoDriverManagerImpl.getInstance().unlockConnection(dataSource);
            }
        } catch (SQLException e) {
            throw new JSExceptionWrapper(e);
        }
        parameterValues.put(JRParameter.REPORT_CONNECTION, connection);
    }

    public void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new JSExceptionWrapper(e);
            } finally {
                connection = null;
            }
        }
    }
}
