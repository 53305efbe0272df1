package com.brirenex.commons.semantic.impl;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.BaseJdbcDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a {@link BaseJdbcDataSource} and keeps track of every connection passed in through
 * setReportParameterValues(), so that the data source can be used by several queries at once.
 * <p/>
 * Calls to setReportParameterValues() store the connection in a collection, and calls to
 * closeConnection() close all of the connections in that collection.
 */
public class MultiUseJdbcDataSourceService implements ReportDataSourceService {

    private static final Log log = LogFactory.getLog(MultiUseJdbcDataSourceService.class);

    private BaseJdbcDataSource originalDataSource;
    /**
     * Accessed only inside the synchronized methods, so it is guarded by this object's lock.
     */
    List<Connection> connectionList = new ArrayList<Connection>();

    public MultiUseJdbcDataSourceService(BaseJdbcDataSource service) {
        this.originalDataSource = service;
    }

    /**
     * Passes the parameters on to the wrapped data source and stashes the REPORT_CONNECTION value
     * so it can be closed later.
     */
    public synchronized void setReportParameterValues(Map parameterValues) {
        originalDataSource.setReportParameterValues(parameterValues);
        // A missing REPORT_CONNECTION adds a null entry. It is counted in the log number here but
        // skipped when closing.
        Connection conn = (Connection) parameterValues.get("REPORT_CONNECTION");
        this.connectionList.add(conn);
        log.debug("opening connection #" + connectionList.size() + ": " + conn);
    }

    /**
     * Closes all connections collected by setReportParameterValues() and clears the collection.
     */
    public synchronized void closeConnection() {
        int i = 0;
        SQLException firstError = null;
        for (Connection conn : connectionList) {
            if (conn != null) {
                // Numbering counts only non-null connections, so it can differ from the numbers
                // logged when opening.
                log.debug("closing connection #" + (++i) + ": " + conn);
                try {
                    // A failure is logged and the loop goes on; the first failure is rethrown
                    // once every connection has been tried and the list cleared.
                    conn.close();
                } catch (SQLException e) {
                    log.error("Error closing connection.", e);
                    if (firstError == null) {
                        firstError = e;
                    }
                }
            }
        }
        connectionList.clear();
        if (firstError != null) {
            throw new JSExceptionWrapper(firstError);
        }
    }
}
