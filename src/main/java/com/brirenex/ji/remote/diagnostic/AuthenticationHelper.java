/*
 * Replaces the current authentication with an in-memory user that holds both administrator and
 * superuser roles, then later clears it, so the code run in between has those roles.
 */
package com.brirenex.ji.remote.diagnostic;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.impl.ExternalUserService;

import javax.annotation.Resource;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationHelper {
    public static final String ROLE_SUPERUSER = "ROLE_SUPERUSER";
    public static final String ROLE_ADMINISTRATOR = "ROLE_ADMINISTRATOR";

    @Resource(name = "${bean.userAuthorityService}")
    private ExternalUserService externalUserService;

    /**
     * The user "FakeUser" is built here and never stored in the repository. The injected external
     * user service installs it as the logged-in user.
     */
    public void logInAsSuperuser() {
        User superuser = new UserImpl();
        superuser.setUsername("FakeUser");
        Role adminRole = new RoleImpl();
        adminRole.setRoleName(ROLE_ADMINISTRATOR);
        Role superRole = new RoleImpl();
        superRole.setRoleName(ROLE_SUPERUSER);
        superuser.addRole(adminRole);
        superuser.addRole(superRole);
        externalUserService.makeUserLoggedIn(superuser);
    }

    public void logOutSuperUser() {
        // This clears whatever authentication is current, not only the one set by
        // logInAsSuperuser, so pair it with that call.
        SecurityContextHolder.getContext().setAuthentication(null);
    }
}
