/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.authority.UserAndRoleManagementServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The SOAP user and role service (Axis makes one per call, WEB-INF/server-config.wsdd): users and roles of an
 * organization found, created or updated and deleted through the bean userAuthorityService. As a Spring bean (the
 * legacy REST user resource calls it) it is given its services.
 */
package com.brirenex.jasperserver.ws.axis2.authority;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.jasperserver.ws.authority.WSRole;
import com.brirenex.jasperserver.ws.authority.WSRoleSearchCriteria;
import com.brirenex.jasperserver.ws.authority.WSUser;
import com.brirenex.jasperserver.ws.authority.WSUserSearchCriteria;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.remoting.jaxrpc.ServletEndpointSupport;

public class UserAndRoleManagementServiceImpl extends ServletEndpointSupport {

    private MTUserAuthorityService userService;
    private TenantService tenantService;

    /**
     * The users of the criteria's organization whose user or full name holds the criteria's name (all without one).
     */
    public WSUser[] findUsers(WSUserSearchCriteria criteria) {
        List<User> users = getUserService().getTenantUsers(null, Collections.singleton(criteria.getTenantId()), criteria.getName());
        WSUser[] found = new WSUser[users.size()];
        for (int i = 0; i < found.length; i++) {
            found[i] = toWSUser(users.get(i));
        }
        return found;
    }

    /**
     * Creates the user, or updates the one of that name in that organization; a user given no password keeps its own.
     */
    public WSUser putUser(WSUser wsUser) {
        User user = getUserService().getUser(null, wsUser.getUsername(), wsUser.getTenantId());
        if (user == null) {
            user = new UserImpl();
            user.setUsername(wsUser.getUsername());
            user.setTenantId(wsUser.getTenantId());
        }
        user.setFullName(wsUser.getFullName());
        if (wsUser.getPassword() != null) {
            user.setPassword(wsUser.getPassword());
        }
        user.setEnabled(wsUser.isEnabled());
        Set<Role> roles = new HashSet<Role>();
        for (WSRole wsRole : wsUser.getRoles() == null ? new WSRole[0] : wsUser.getRoles()) {
            roles.add(toRole(wsRole));
        }
        user.setRoles(roles);
        getUserService().putUser(null, user);
        return toWSUser(user);
    }

    public void deleteUser(WSUser user) {
        getUserService().deleteUser(null, user.getUsername(), user.getTenantId());
    }

    /**
     * The roles of the criteria's organization (and of all organizations under it when asked) whose name holds the
     * criteria's role name.
     */
    public WSRole[] findRoles(WSRoleSearchCriteria criteria) {
        Set<String> tenantIds = new HashSet<String>(Collections.singleton(criteria.getTenantId()));
        if (criteria.isIncludeSubOrgs()) {
            for (Tenant tenant : getTenantService().getAllSubTenantList(null, criteria.getTenantId())) {
                tenantIds.add(tenant.getId());
            }
        }
        List<Role> roles = getUserService().getTenantRoles(null, tenantIds, criteria.getRoleName());
        WSRole[] found = new WSRole[roles.size()];
        for (int i = 0; i < found.length; i++) {
            found[i] = toWSRole(roles.get(i));
        }
        return found;
    }

    public WSRole putRole(WSRole role) {
        getUserService().putRole(null, toRole(role));
        return role;
    }

    public void deleteRole(WSRole role) {
        getUserService().deleteRole(null, role.getRoleName(), role.getTenantId());
    }

    protected MTUserAuthorityService getUserService() {
        return userService != null ? userService
                : getApplicationContext().getBean("userAuthorityService", MTUserAuthorityService.class);
    }

    public void setUserService(MTUserAuthorityService userService) {
        this.userService = userService;
    }

    protected TenantService getTenantService() {
        return tenantService != null ? tenantService : getApplicationContext().getBean("tenantService", TenantService.class);
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    /**
     * The stored role of that name and organization, else a new one.
     */
    private Role toRole(WSRole wsRole) {
        Role role = getUserService().getRole(null, wsRole.getRoleName(), wsRole.getTenantId());
        if (role == null) {
            role = new RoleImpl();
            role.setRoleName(wsRole.getRoleName());
            role.setTenantId(wsRole.getTenantId());
        }
        return role;
    }

    private static WSRole toWSRole(Role role) {
        WSRole wsRole = new WSRole();
        wsRole.setRoleName(role.getRoleName());
        wsRole.setTenantId(role.getTenantId());
        return wsRole;
    }

    private static WSUser toWSUser(User user) {
        WSUser wsUser = new WSUser();
        wsUser.setUsername(user.getUsername());
        wsUser.setTenantId(user.getTenantId());
        wsUser.setFullName(user.getFullName());
        wsUser.setEnabled(user.isEnabled());
        WSRole[] roles = new WSRole[user.getRoles().size()];
        int i = 0;
        for (Role role : user.getRoles()) {
            roles[i++] = toWSRole(role);
        }
        wsUser.setRoles(roles);
        return wsUser;
    }
}
