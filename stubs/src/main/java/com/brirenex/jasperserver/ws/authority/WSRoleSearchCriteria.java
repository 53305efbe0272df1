/*
 * Stand-in for com.brirenex.jasperserver.ws.authority.WSRoleSearchCriteria,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.ws.authority;

import java.io.Serializable;

public class WSRoleSearchCriteria implements Serializable {

    private String roleName;

    private String tenantId;

    private boolean includeSubOrgs;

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

    public boolean isIncludeSubOrgs() {
        return includeSubOrgs;
    }

    public void setIncludeSubOrgs(boolean includeSubOrgs) {
        this.includeSubOrgs = includeSubOrgs;
    }
}
