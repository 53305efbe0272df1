/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.JdbcReportDataSourceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into: a JDBC data source resource
 * (driver, URL, user and password).
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain.client;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource;

public class JdbcReportDataSourceImpl extends ReportDataSourceImpl implements JdbcReportDataSource {

    private String driverClass;
    private String connectionUrl;
    private String username;
    private String password;

    protected Class getImplementingItf() {
        return JdbcReportDataSource.class;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
