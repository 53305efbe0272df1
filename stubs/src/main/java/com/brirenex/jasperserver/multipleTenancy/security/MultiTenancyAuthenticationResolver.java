/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.security.MultiTenancyAuthenticationResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.springframework.security.core.Authentication;

public interface MultiTenancyAuthenticationResolver {

    TenantQualifiedName getQualifiedUsername(Authentication authentication);
}
