/*
 * Stand-in for com.brirenex.jasperserver.export.BaseExporterImporter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

public class BaseExporterImporter {

    private static final ThreadLocal<Tenant> tenant = new ThreadLocal<Tenant>();

    public static Tenant getTenant() {
        return tenant.get();
    }

    public static void setTenant(Tenant contextTenant) {
        if (contextTenant == null) {
            tenant.remove();
        } else {
            tenant.set(contextTenant);
        }
    }
}
