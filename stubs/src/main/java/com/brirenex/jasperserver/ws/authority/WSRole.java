/*
 * Stand-in for com.brirenex.jasperserver.ws.authority.WSRole,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.ws.authority;

import java.io.Serializable;

public class WSRole implements Serializable {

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
