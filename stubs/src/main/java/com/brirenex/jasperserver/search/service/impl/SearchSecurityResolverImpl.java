/*
 * Stand-in for com.brirenex.jasperserver.search.service.impl.SearchSecurityResolverImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.service.impl;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.search.common.RoleAccess;

/**
 * Decides which roles may see search results.
 */
public class SearchSecurityResolverImpl {

    protected boolean hasAccess(Role role, RoleAccess roleAccess) {
        return role != null && roleAccess != null && role.getRoleName() != null
                && role.getRoleName().equals(roleAccess.getRoleName());
    }
}
