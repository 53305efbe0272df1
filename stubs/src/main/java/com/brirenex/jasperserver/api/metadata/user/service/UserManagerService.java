/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.UserManagerService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call
 * (the licence aspect 025 MTLicenseCheckAspect wraps these two by pointcut).
 */
package com.brirenex.jasperserver.api.metadata.user.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

import java.util.List;
import java.util.Set;

public interface UserManagerService {

    void enableAll(ExecutionContext context, List<String> userNames);

    void updateUser(ExecutionContext context, String userName, User userDetails, Set assignedRoleSet, Set unassignedRoleSet);
}
