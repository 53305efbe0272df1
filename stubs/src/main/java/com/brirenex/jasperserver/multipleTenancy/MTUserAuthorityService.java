/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

/**
 * User and role operations addressed by name and organization id.
 */
public interface MTUserAuthorityService extends UserAuthorityService {

    User getUser(ExecutionContext context, String username, String tenantId);

    Role getRole(ExecutionContext context, String roleName, String tenantId);

    void deleteUser(ExecutionContext context, String username, String tenantId);

    void deleteRole(ExecutionContext context, String roleName, String tenantId);
}
