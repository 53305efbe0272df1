/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.TibcoDriverManagerImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class TibcoDriverManagerImpl {

    private static final TibcoDriverManagerImpl INSTANCE = new TibcoDriverManagerImpl();

    public static TibcoDriverManagerImpl getInstance() {
        return INSTANCE;
    }

    public Connection unlockConnection(DataSource dataSource) throws SQLException {
        return dataSource.getConnection();
    }
}
