/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

import java.util.List;
import java.util.Set;

public interface UserAuthorityService {

    User getUser(ExecutionContext context, String username);

    Role getRole(ExecutionContext context, String roleName);

    void updateRole(ExecutionContext context, String roleName, Role role);

    List<User> getUsersWithRole(ExecutionContext context, String roleName, String userName, int firstResult, int maxResults);

    int getUsersCountExceptExcluded(ExecutionContext context, Set<String> excludedUsernames, boolean enabledOnly);

    List<User> getTenantUsers(ExecutionContext context, Set<String> tenantIds, String name);

    List<Role> getTenantRoles(ExecutionContext context, Set<String> tenantIds, String name);

    void putUser(ExecutionContext context, User user);

    void putRole(ExecutionContext context, Role role);
}
