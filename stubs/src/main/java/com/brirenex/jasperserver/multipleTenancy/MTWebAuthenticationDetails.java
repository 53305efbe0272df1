/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.MTWebAuthenticationDetails,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Login details that carry the organization the user signed in to.
 */
public class MTWebAuthenticationDetails extends WebAuthenticationDetails {

    private final String tenantId;

    public MTWebAuthenticationDetails(HttpServletRequest request, String tenantId) {
        super(request);
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
