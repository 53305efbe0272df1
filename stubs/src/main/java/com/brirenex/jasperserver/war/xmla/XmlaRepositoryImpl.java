/*
 * Stand-in for com.brirenex.jasperserver.war.xmla.XmlaRepositoryImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.xmla;

import java.sql.SQLException;
import java.util.Properties;

import mondrian.olap.MondrianServer;

import org.olap4j.OlapConnection;

public class XmlaRepositoryImpl {

    protected XmlaContentFinderImpl xmlaContentFinder;

    public OlapConnection getConnection(MondrianServer server, String databaseName, String catalogName, String roleName,
            Properties props) throws SQLException {
        throw new UnsupportedOperationException("No OLAP engine is available");
    }

    public XmlaContentFinderImpl getXmlaContentFinder() {
        return xmlaContentFinder;
    }

    public void setXmlaContentFinder(XmlaContentFinderImpl xmlaContentFinder) {
        this.xmlaContentFinder = xmlaContentFinder;
    }
}
