/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.client;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;

import java.io.Serializable;
import java.util.Objects;

public class RoleImpl implements Role, Serializable {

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

    @Override
    public boolean equals(Object o) {
        return o instanceof Role && Objects.equals(roleName, ((Role) o).getRoleName())
                && Objects.equals(tenantId, ((Role) o).getTenantId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleName, tenantId);
    }
}
