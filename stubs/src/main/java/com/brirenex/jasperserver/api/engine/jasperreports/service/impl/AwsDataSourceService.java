/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.AwsDataSourceService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import javax.sql.DataSource;

public abstract class AwsDataSourceService extends JdbcDataSourceService {

    protected AwsDataSourceService(DataSource dataSource) {
        super(dataSource);
    }
}
