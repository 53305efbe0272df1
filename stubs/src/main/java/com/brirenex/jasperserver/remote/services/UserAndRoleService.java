/*
 * Stand-in for com.brirenex.jasperserver.remote.services.UserAndRoleService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.remote.common.RoleSearchCriteria;
import com.brirenex.jasperserver.remote.common.UserSearchCriteria;

import java.util.List;

public interface UserAndRoleService {

    List<User> findUsers(UserSearchCriteria criteria);

    List<Role> findRoles(RoleSearchCriteria criteria);
}
