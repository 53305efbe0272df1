/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.configuration.ConfigurationResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy.configuration;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

public class ConfigurationResolver {

    /**
     * The user to create in the organization for a configured new user; null when none is given.
     */
    public static User resolveUser(UserAuthorityService userAuthorityService, NewUser newUser, String tenantId) {
        if (newUser == null || newUser.getUsername() == null) {
            return null;
        }
        User user = new UserImpl();
        user.setUsername(newUser.getUsername());
        user.setTenantId(tenantId);
        if (newUser.getRoles() != null) {
            for (String roleName : newUser.getRoles()) {
                Role role = new RoleImpl();
                role.setRoleName(roleName);
                user.addRole(role);
            }
        }
        return user;
    }
}
