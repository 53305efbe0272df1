/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JdbcReportDataSourceServiceFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into: makes the service of a JDBC data
 * source resource, whose connections come from the driver manager with the resource's URL, user and password.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class JdbcReportDataSourceServiceFactory implements ReportDataSourceServiceFactory {

    public ReportDataSourceService createService(ReportDataSource reportDataSource) {
        if (!(reportDataSource instanceof JdbcReportDataSource)) {
            throw new JSException("jsexception.invalid.jdbc.datasource", new Object[] {reportDataSource.getClass()});
        }
        JdbcReportDataSource jdbc = (JdbcReportDataSource) reportDataSource;
        DriverManagerDataSource dataSource = new DriverManagerDataSource(jdbc.getConnectionUrl(), jdbc.getUsername(), jdbc.getPassword());
        if (jdbc.getDriverClass() != null) {
            dataSource.setDriverClassName(jdbc.getDriverClass());
        }
        return new JdbcDataSourceService(dataSource);
    }
}
