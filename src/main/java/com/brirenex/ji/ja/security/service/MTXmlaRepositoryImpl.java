/*
 * XMLA repository that, when a catalog is named, opens the connection as the parent does and then
 * applies per-connection security to the underlying Mondrian connection before returning it.
 */
package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.war.xmla.XmlaRepositoryImpl;
import com.brirenex.ji.ja.security.domain.SecureMondrianConnection;

import java.sql.SQLException;
import java.util.Properties;

import mondrian.olap.Connection;
import mondrian.olap.MondrianServer;

import org.olap4j.OlapConnection;

public class MTXmlaRepositoryImpl extends XmlaRepositoryImpl {

    private SecureOlapConnectionService secureOlapConnectionService;

    public void setSecureOlapConnectionService(SecureOlapConnectionService secureOlapConnectionService) {
        this.secureOlapConnectionService = secureOlapConnectionService;
    }

    public OlapConnection getConnection(MondrianServer server,String databaseName,String catalogName, String roleName, Properties props) throws SQLException {
        // Only a non-null catalog name is secured; a null catalog gets the parent's connection
        // back untouched.
        if((catalogName != null)) {
            OlapConnection olapConnection = super.getConnection(server, databaseName, catalogName, roleName, props);
            Connection conn = olapConnection.unwrap(Connection.class);
            // The catalog is looked up with a DataSource=<catalog> string and the result cast to
            // SecureMondrianConnection; the olap4j connection returned is the same one whose
            // unwrapped Mondrian connection was passed to secureConnection, whose Role result is
            // not used here.
            MondrianConnection monConn = xmlaContentFinder.lookupXmlaConnection(null,"DataSource=" + catalogName);
            SecureMondrianConnection sMonConn = (SecureMondrianConnection) monConn;
            secureOlapConnectionService.secureConnection(null, sMonConn, conn);

            return olapConnection;
        }else {
            return super.getConnection(server, databaseName, catalogName, roleName, props);
        }
    }
}
