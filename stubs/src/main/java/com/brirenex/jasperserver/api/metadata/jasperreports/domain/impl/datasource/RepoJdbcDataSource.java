/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.datasource.RepoJdbcDataSource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into: the persistent form of a JDBC
 * data source, which a domain's data sources resolve to when the domain is saved.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.datasource;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource;

public class RepoJdbcDataSource extends RepoDataSource implements RepoReportDataSource {

    private String driverClass;
    private String connectionUrl;
    private String username;
    private String password;

    protected Class getClientItf() {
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

    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);
        JdbcReportDataSource dataSource = (JdbcReportDataSource) clientRes;
        dataSource.setDriverClass(driverClass);
        dataSource.setConnectionUrl(connectionUrl);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
    }

    protected void copyFrom(Resource clientRes, ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);
        JdbcReportDataSource dataSource = (JdbcReportDataSource) clientRes;
        driverClass = dataSource.getDriverClass();
        connectionUrl = dataSource.getConnectionUrl();
        username = dataSource.getUsername();
        password = dataSource.getPassword();
    }
}
