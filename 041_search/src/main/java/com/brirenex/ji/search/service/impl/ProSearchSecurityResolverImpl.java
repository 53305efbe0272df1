/*
 * Tightens search role checks so a role grants access only when the inherited check passes and the
 * role's tenant matches the access entry's tenant.
 */
package com.brirenex.ji.search.service.impl;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.search.common.RoleAccess;
import com.brirenex.jasperserver.search.service.impl.SearchSecurityResolverImpl;
import com.brirenex.ji.search.common.ProRoleAccess;

public class ProSearchSecurityResolverImpl extends SearchSecurityResolverImpl {

    @Override
    protected boolean hasAccess(Role role, RoleAccess roleAccess){
        // Plain RoleAccess objects are rejected at runtime because the tenant comparison needs the
        // tenant id that ProRoleAccess carries.
        if (!(roleAccess instanceof ProRoleAccess)){
            throw new RuntimeException("Usage of RoleAccess object not allowed. Use ProRoleAccess instead.");
        }
        return super.hasAccess(role, roleAccess) && checkTenantEquals(role, (ProRoleAccess)roleAccess);
    }

    private boolean checkTenantEquals(Role role, ProRoleAccess proRoleAccess) {
        // Tenants match when both ids are null or both are equal; a null role tenant against a
        // non-null access tenant fails.
        return role.getTenantId() == null && proRoleAccess.getTenantId() == null ||
                role.getTenantId() != null && role.getTenantId().equals(proRoleAccess.getTenantId());
    }
}
