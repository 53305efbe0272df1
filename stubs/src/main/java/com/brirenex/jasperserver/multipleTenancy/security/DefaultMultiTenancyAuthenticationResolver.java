/*
 * Stand-in for the host server's default resolver of the signed-in user's organization-qualified name
 * (com.brirenex.jasperserver), bean defaultMultiTenancyAuthenticationResolver. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.springframework.security.core.Authentication;

/**
 * The user's name with the id of its organization, from the authentication's principal (a User, or a name at the root).
 */
public class DefaultMultiTenancyAuthenticationResolver implements MultiTenancyAuthenticationResolver {

    public TenantQualifiedName getQualifiedUsername(Authentication authentication) {
        if (authentication == null) {
            return null;
        }
        if (authentication.getPrincipal() instanceof User) {
            User user = (User) authentication.getPrincipal();
            return new TenantQualifiedName(user.getTenantId(), user.getUsername());
        }
        return new TenantQualifiedName(null, authentication.getName());
    }
}
