/*
 * Stand-in for the host server's security context provider (com.brirenex.jasperserver), the bean behind
 * SecurityContextProvider: the user is held by Spring Security's SecurityContextHolder.
 */
package com.brirenex.jasperserver.api.engine.common.service.impl;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

import java.util.ArrayDeque;
import java.util.Deque;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The context user is the authentication's principal; setAuthenticatedUser runs the thread as a stored user
 * until revertAuthenticatedUser puts the previous authentication back.
 */
public class SpringSecurityContextProvider implements SecurityContextProvider {

    /**
     * Stands for "no authentication" on the stack of previous ones.
     */
    private static final Authentication NONE = new UsernamePasswordAuthenticationToken(null, null);

    private final ThreadLocal<Deque<Authentication>> previous = ThreadLocal.withInitial(ArrayDeque::new);
    private UserAuthorityService userAuthorityService;

    public UserAuthorityService getUserAuthorityService() {
        return userAuthorityService;
    }

    public void setUserAuthorityService(UserAuthorityService userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    public User getContextUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return null;
        }
        if (authentication.getPrincipal() instanceof User) {
            return (User) authentication.getPrincipal();
        }
        return userAuthorityService.getUser(null, authentication.getName());
    }

    public String getContextUsername() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }

    /**
     * The name may carry the organization ("name|organization").
     */
    public void setAuthenticatedUser(String username) {
        User user = userAuthorityService.getUser(null, username);
        if (user == null) {
            throw new JSException("jsexception.user.not.found", new Object[] {username});
        }
        MetadataUserDetails principal = new MetadataUserDetails(user);
        Deque<Authentication> stack = previous.get();
        stack.push(authenticationOrNone());
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(principal, null, principal.getAuthorities()));
    }

    public void revertAuthenticatedUser() {
        Deque<Authentication> stack = previous.get();
        if (!stack.isEmpty()) {
            Authentication authentication = stack.pop();
            SecurityContextHolder.getContext().setAuthentication(authentication == NONE ? null : authentication);
        }
    }

    private static Authentication authenticationOrNone() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? NONE : authentication;
    }
}
