/*
 * Adds tenant awareness to the user and role service: lookups and deletions go through the
 * multi-tenancy user authority service with an explicit tenant id, role updates address the old
 * role by its tenant-qualified name, and role searches accept a qualified role name. The inherited
 * userAuthorityService must be an MTUserAuthorityService, since several methods cast it.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;
import com.brirenex.jasperserver.remote.common.RoleSearchCriteria;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.services.impl.UserAndRoleServiceImpl;
import com.brirenex.ji.license.LicenseUserCountException;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("mtUserAndRoleMService")
public class MTUserAndRoleServiceImpl extends UserAndRoleServiceImpl{

    @Resource
    private MultiTenancyConfiguration multiTenancyConfiguration;

    /**
     * Reloads the user by username and tenant id, passing a null execution context.
     */
    protected User getUser(User user) {
        MTUserAuthorityService mtUserAuthorityService = (MTUserAuthorityService) userAuthorityService;
        return mtUserAuthorityService.getUser(null, user.getUsername(), user.getTenantId());
    }

    protected Role getRole(Role role) {
        MTUserAuthorityService mtUserAuthorityService = (MTUserAuthorityService) userAuthorityService;
        return mtUserAuthorityService.getRole(null, role.getRoleName(), role.getTenantId());
    }

    /**
     * The old role is addressed by the qualified name built from its tenant and name, and the
     * result is reread using the new role's name and tenant.
     */
    public Role updateRole(Role oldRole, Role newRole) {
        String qualifiedName = multiTenancyConfiguration.makeQualifiedName(oldRole.getTenantId(), oldRole.getRoleName());
        userAuthorityService.updateRole(null, qualifiedName, newRole);
        return getRole(newRole);
    }

    public void deleteUser(String userId, String tenantId) {
        MTUserAuthorityService mtUserAuthorityService = (MTUserAuthorityService) userAuthorityService;
        mtUserAuthorityService.deleteUser(null, userId, tenantId);
    }

    public void deleteRole(String roleName, String tenantId) {
        MTUserAuthorityService mtUserAuthorityService = (MTUserAuthorityService) userAuthorityService;
        mtUserAuthorityService.deleteRole(null, roleName, tenantId);
    }

    @Override
    public List<Role> findRoles(RoleSearchCriteria criteria) throws ErrorDescriptorException {
        // A qualified role name is split into name and tenant. If it parses to tenant org1 and
        // name ROLE_X while the criteria have no tenant, the search runs for ROLE_X in org1; if
        // the criteria already name a tenant, a qualified name is rejected as an illegal value.
        // The criteria object passed in is modified.
        if (criteria.getRoleName() != null){
            TenantQualifiedName name = multiTenancyConfiguration.parseQualifiedName(criteria.getRoleName());
            if (criteria.getTenantId() == null){
                criteria.setTenantId(name.getTenantId());
            } else if (name.getTenantId() != null){
                throw new IllegalParameterValueException("name", criteria.getRoleName());
            }
            criteria.setRoleName(name.getName());
        }
        return super.findRoles(criteria);
    }

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }

    @Override
    protected void handleUnexpectedException(Exception unexpectedException, String username) throws ErrorDescriptorException {
        // A license user-count failure becomes an ErrorDescriptorException with a fixed message
        // and no cause; every other exception goes to the superclass handler.
        if(unexpectedException instanceof LicenseUserCountException){
            LicenseUserCountException licenseUserCountException = (LicenseUserCountException)unexpectedException;
            String message ="You have exceeded the maximum number of users for your license. Please contact support at Jaspersoft.com for help.";
            throw new ErrorDescriptorException(message);
        }
        super.handleUnexpectedException(unexpectedException, username);
    }
}
