/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.security.JasperServerPermission,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.security;

public class JasperServerPermission {

    public static final JasperServerPermission NOTHING = new JasperServerPermission(0);
    public static final JasperServerPermission ADMINISTRATION = new JasperServerPermission(1);
    public static final JasperServerPermission READ = new JasperServerPermission(2);
    public static final JasperServerPermission WRITE = new JasperServerPermission(4);
    public static final JasperServerPermission CREATE = new JasperServerPermission(8);
    public static final JasperServerPermission DELETE = new JasperServerPermission(16);

    private final int mask;

    private JasperServerPermission(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
