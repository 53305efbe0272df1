/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.impl.client.TenantAwareGrantedAuthority,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.impl.client;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import org.springframework.security.core.GrantedAuthority;

import java.util.Objects;

public class TenantAwareGrantedAuthority implements GrantedAuthority {

    private final Role role;

    public TenantAwareGrantedAuthority(String roleName) {
        RoleImpl newRole = new RoleImpl();
        newRole.setRoleName(roleName);
        this.role = newRole;
    }

    public TenantAwareGrantedAuthority(Role role) {
        this.role = role;
    }

    public Role getRole() {
        return role;
    }

    public String getAuthority() {
        return role.getRoleName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GrantedAuthority && Objects.equals(getAuthority(), ((GrantedAuthority) o).getAuthority());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getAuthority());
    }

    @Override
    public String toString() {
        return getAuthority();
    }
}
