/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call,
 * and the connection settings the host's JDBC data source service reads.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

public interface JdbcReportDataSource extends ReportDataSource {

    String getDriverClass();

    void setDriverClass(String driverClass);

    String getConnectionUrl();

    void setConnectionUrl(String connectionUrl);

    String getUsername();

    void setUsername(String username);

    String getPassword();

    void setPassword(String password);
}
