/*
 * Stand-in for com.brirenex.jasperserver.remote.common.RoleSearchCriteria,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.common;

public class RoleSearchCriteria {

    private String roleName;
    private String tenantId;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
