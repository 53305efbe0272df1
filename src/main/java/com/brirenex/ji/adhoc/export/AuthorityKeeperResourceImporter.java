/*
 * Runs the import, including the ad hoc upgrade from its parent, under a widened security context
 * when the current user qualifies. A user qualifies when its tenant id is null or "organizations"
 * and it holds a role whose qualified name is in allowedRoles. Such a user gets a copy of its
 * authorities plus PRIVILEGED_OPERATION for the length of super.process(). The authentication
 * found on entry is put back on every exit path.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.TenantAwareGrantedAuthority;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class AuthorityKeeperResourceImporter extends ResourceImporterWithAdhocUpgrade {

    private Set<String> allowedRoles;

    @Override
    public List<String> process() {
        // temporarily grant the privileged operation authority to permitted users during import
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The principal must be a User; anything else throws ClassCastException before the try, so
        // the context is never changed.
        User metaUser = (User) authentication.getPrincipal();
        try {
            if (isPermitted(metaUser)) {
                // A copy, so the authorities of the original token stay as they were and can be
                // restored unchanged.
                List<GrantedAuthority> newAuthorities = new LinkedList<GrantedAuthority>(authentication.getAuthorities());
                newAuthorities.add(new TenantAwareGrantedAuthority("PRIVILEGED_OPERATION"));
                UsernamePasswordAuthenticationToken tempAuthentication = new UsernamePasswordAuthenticationToken(metaUser, authentication.getCredentials(), newAuthorities);
                // Details are carried over so code reading them during import sees the same values
                // as before.
                tempAuthentication.setDetails(authentication.getDetails());
                SecurityContextHolder.getContext().setAuthentication(tempAuthentication);
                return super.process();
            }
            return super.process();
        } finally {
            // Runs on both returns and on exceptions, so the widened token never outlives this
            // call.
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
    }

    private boolean isPermitted(User user) {
        // A tenant id of null or "organizations" goes on to the role check; any other tenant id
        // returns false before roles are examined.
        if (user.getTenantId() != null && !user.getTenantId().equals("organizations")) {
            return false;
        }
        for (Object role: user.getRoles()) {
            if (role instanceof Role) {
                Role r = (Role) role;
                // Entries that are not Role are skipped; allowedRoles must be set once a user
                // reaches this line, or it throws NullPointerException.
                if (allowedRoles.contains(multiTenancyConfiguration.makeQualifiedName(r.getTenantId(), r.getRoleName()))) {
                    return true;
                }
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
