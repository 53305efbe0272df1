/*
 * Decides whether a connection type name denotes a Mondrian connection, and exposes public
 * constants for the secure Mondrian and XMLA type names.
 */
package com.brirenex.ji.adhoc.olap;

public class OlapConnectionTypes {
    public static final String SECURE_MONDRIAN_CONNECTION_TYPE ="com.brirenex.ji.ja.security.domain.SecureMondrianConnection";
    private static final String MONDRIAN_CONNECTION_TYPE="com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection";
    public static final String XMLA_CONNECTION_TYPE = "com.brirenex.jasperserver.api.metadata.olap.domain.XMLAConnection";
    
    public static boolean isMondrianConnection(String connectionType)
    {
        // The match is exact and case-sensitive against the plain and secure Mondrian names, and a
        // null argument gives false.
        return "com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection".equals(connectionType) || "com.brirenex.ji.ja.security.domain.SecureMondrianConnection".equals(connectionType);
    }
}
