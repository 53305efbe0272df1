/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JdbcDataSourceService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import javax.sql.DataSource;

public abstract class JdbcDataSourceService extends BaseJdbcDataSource {

    private final DataSource dataSource;

    protected JdbcDataSourceService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
