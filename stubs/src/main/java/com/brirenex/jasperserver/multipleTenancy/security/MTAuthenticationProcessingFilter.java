/*
 * Stand-in for the host server's sign-in filter (com.brirenex.jasperserver), bean delegatingAuthenticationProcessingFilter
 * of the "/**" chain: Spring Security's form sign-in, for users of an organization too.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.multipleTenancy.MTWebAuthenticationDetails;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.util.StringUtils;

/**
 * The user is looked up under the name qualified by the organization the form names (organizationIdParameter, none
 * for the root), and the sign-in's details carry that organization.
 */
public class MTAuthenticationProcessingFilter extends UsernamePasswordAuthenticationFilter {

    private MultiTenancyConfiguration multiTenancyConfiguration;
    private String organizationIdParameter = "orgId";

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }

    public void setOrganizationIdParameter(String organizationIdParameter) {
        this.organizationIdParameter = organizationIdParameter;
    }

    @Override
    protected String obtainUsername(HttpServletRequest request) {
        String username = super.obtainUsername(request);
        String tenantId = request.getParameter(organizationIdParameter);
        return username == null || !StringUtils.hasText(tenantId) ? username
                : multiTenancyConfiguration.makeQualifiedName(tenantId.trim(), username.trim());
    }

    @Override
    protected void setDetails(HttpServletRequest request, UsernamePasswordAuthenticationToken authRequest) {
        authRequest.setDetails(new MTWebAuthenticationDetails(request, request.getParameter(organizationIdParameter)));
    }
}
