/*
 * Stand-in for com.brirenex.jasperserver.remote.services.impl.UserAndRoleServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services.impl;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.remote.common.RoleSearchCriteria;
import com.brirenex.jasperserver.remote.common.UserSearchCriteria;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.remote.services.UserAndRoleService;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class UserAndRoleServiceImpl implements UserAndRoleService {

    @javax.annotation.Resource
    protected UserAuthorityService userAuthorityService;

    @Override
    public List<User> findUsers(UserSearchCriteria criteria) {
        // The users whose name holds the given name, in the given organization or, without one, in any.
        Set<String> tenantIds = criteria.getTenantId() == null ? null : Collections.singleton(criteria.getTenantId());
        return userAuthorityService.getTenantUsers(null, tenantIds, criteria.getName());
    }

    @Override
    public List<Role> findRoles(RoleSearchCriteria criteria) {
        // The roles whose name holds the given name, in the given organization or, without one, in any.
        Set<String> tenantIds = criteria.getTenantId() == null ? null : Collections.singleton(criteria.getTenantId());
        return userAuthorityService.getTenantRoles(null, tenantIds, criteria.getRoleName());
    }

    public Role updateRole(Role oldRole, Role newRole) {
        userAuthorityService.updateRole(null, oldRole.getRoleName(), newRole);
        return getRole(newRole);
    }

    public void deleteUser(String userId, String tenantId) {
        throw new UnsupportedOperationException("User removal is not available in this stand-in");
    }

    public void deleteRole(String roleName, String tenantId) {
        throw new UnsupportedOperationException("Role removal is not available in this stand-in");
    }

    protected User getUser(User user) {
        return userAuthorityService.getUser(null, user.getUsername());
    }

    protected Role getRole(Role role) {
        throw new UnsupportedOperationException("Role lookup is not available in this stand-in");
    }

    protected void handleUnexpectedException(Exception unexpectedException, String username) {
        if (unexpectedException instanceof RuntimeException) {
            throw (RuntimeException) unexpectedException;
        }
        throw new RemoteException(unexpectedException);
    }
}
