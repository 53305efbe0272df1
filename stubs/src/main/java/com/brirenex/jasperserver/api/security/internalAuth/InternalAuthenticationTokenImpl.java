/*
 * Stand-in for com.brirenex.jasperserver.api.security.internalAuth.InternalAuthenticationTokenImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.security.internalAuth;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * An authentication made inside the server (not from a login), with the given authorities.
 */
public class InternalAuthenticationTokenImpl extends UsernamePasswordAuthenticationToken {

    public InternalAuthenticationTokenImpl(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }
}
