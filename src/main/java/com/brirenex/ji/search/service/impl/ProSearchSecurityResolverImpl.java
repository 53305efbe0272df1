/*
 * Limits role-based search access to roles whose tenant matches the access object's tenant, on top
 * of the base access check.
 */
package com.brirenex.ji.search.service.impl;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.search.common.RoleAccess;
import com.brirenex.jasperserver.search.service.impl.SearchSecurityResolverImpl;
import com.brirenex.ji.search.common.ProRoleAccess;

import java.io.Serializable;

public class ProSearchSecurityResolverImpl extends SearchSecurityResolverImpl implements Serializable {

    @Override
    protected boolean hasAccess(Role role, RoleAccess roleAccess) {
        // Only ProRoleAccess carries a tenant id, so any other RoleAccess, including null, takes
        // the else branch and throws.
        if (roleAccess instanceof ProRoleAccess) {
            // The tenant comparison runs only when the base check passes.
            return super.hasAccess(role, roleAccess) && checkTenantEquals(role, (ProRoleAccess) roleAccess);
        } else
            throw new RuntimeException("Usage of RoleAccess object not allowed. Use ProRoleAccess instead.");
    }

    /**
     * Tenants match when both ids are null, or when the role's id is non-null and equal; "x"
     * against null gives false either way round.
     */
    private boolean checkTenantEquals(Role role, ProRoleAccess proRoleAccess) {
        return (role.getTenantId() == null && proRoleAccess.getTenantId() == null)
                ||
                (role.getTenantId() != null && role.getTenantId().equals(proRoleAccess.getTenantId()));
    }
}
