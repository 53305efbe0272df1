package com.brirenex.ji.search.common;

import com.brirenex.jasperserver.search.common.RoleAccess;

/**
 * A role access that also names the tenant of the role, so that a role of one organization does
 * not grant access to a same-named role of another.
 */
public class ProRoleAccess extends RoleAccess {
    private String tenantId;

    /**
     * Null for a role that belongs to no organization.
     */
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
