/*
 * Runs the inherited import only for a user holding one of a configured set of role names, adding
 * a PRIVILEGED_OPERATION authority for the length of the call. process reads the current
 * authentication, checks the user's roles through isPermitted, installs a temporary token with the
 * wider authorities, delegates to the superclass, then restores the original authentication.
 * allowedRoles is injected through its setter and must be set before process runs.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.TenantAwareGrantedAuthority;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.security.AccessDeniedException;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

public class AuthorityKeeperResourceImporter extends ResourceImporterWithAdhocUpgrade {

    /**
     * Role names compared with each role's getRoleName; holding any single one is enough.
     */
    private Set<String> allowedRoles;

    @Override
    public List<String> process() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The principal is cast to User, so a User principal must be in the context.
        User metaUser = (User) authentication.getPrincipal();
        if (isPermitted(metaUser)) {
            try {
                // Temporarily grant the privileged authority for the import; the original authentication is restored afterwards
                List<GrantedAuthority> newAuthorities = new LinkedList<GrantedAuthority>(Arrays.asList(authentication.getAuthorities()));
                newAuthorities.add(new TenantAwareGrantedAuthority("PRIVILEGED_OPERATION"));
                // Same principal and credentials as before; only the authority array grows by one
                // entry.
                UsernamePasswordAuthenticationToken tempAuthentication = new UsernamePasswordAuthenticationToken(metaUser,
                        authentication.getCredentials(),
                        newAuthorities.toArray(new GrantedAuthority[newAuthorities.size()])
                );
                SecurityContextHolder.getContext().setAuthentication(tempAuthentication);
                return super.process();
            } finally {
                // Runs whether super.process returns or throws, so the extra authority never
                // outlives the call.
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
        }
        // Reached only when no role matched, so no import happens.
        throw new AccessDeniedException("Rejected");
    }

    private boolean isPermitted(User user) {
        for (Object role : user.getRoles()) {
            // For roles {A, B} and allowedRoles {B}, the loop returns true on B.
            if (allowedRoles.contains(((Role) role).getRoleName())) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getAllowedRoles() {
        return allowedRoles;
    }

    public void setAllowedRoles(Set<String> allowedRoles) {
        this.allowedRoles = allowedRoles;
    }
}
