/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.security.JasperServerAclEntry,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.security;

public class JasperServerAclEntry {

    public static final int READ_WRITE_DELETE = JasperServerPermission.READ.getMask()
            | JasperServerPermission.WRITE.getMask() | JasperServerPermission.DELETE.getMask();
}
