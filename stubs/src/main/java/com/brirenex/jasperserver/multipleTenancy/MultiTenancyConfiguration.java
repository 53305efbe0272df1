/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

public interface MultiTenancyConfiguration {

    String makeQualifiedName(String tenantId, String name);

    TenantQualifiedName parseQualifiedName(String qualifiedName);
}
