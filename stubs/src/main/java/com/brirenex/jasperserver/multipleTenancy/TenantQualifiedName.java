/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

/**
 * A name (user or role) with the id of its organization; the id is null at the root.
 * Its text form is "name" at the root and "name|tenantId" inside an organization.
 */
public class TenantQualifiedName {

    public static final String DEFAULT_DELIMITER = "|";

    private final String tenantId;
    private final String name;

    public TenantQualifiedName(String tenantId, String name) {
        this.tenantId = tenantId;
        this.name = name;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return tenantId == null ? name : name + DEFAULT_DELIMITER + tenantId;
    }
}
