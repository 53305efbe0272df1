/*
 * Stand-in for the host server's sign-in filter (com.brirenex.jasperserver), bean delegatingAuthenticationProcessingFilter
 * of the "/**" chain: Spring Security's form sign-in, for users of an organization too.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.MTWebAuthenticationDetails;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.util.StringUtils;

/**
 * The user is looked up under the name qualified by the organization the form names (organizationIdParameter, none
 * for the root), and the sign-in's details carry that organization. A name the root refuses, posted without an
 * organization, is tried once more in the default organization (the one the login page hides the field for).
 */
public class MTAuthenticationProcessingFilter extends UsernamePasswordAuthenticationFilter {

    private MultiTenancyConfiguration multiTenancyConfiguration;
    private String organizationIdParameter = "orgId";
    private TenantService tenantService;

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }

    public void setOrganizationIdParameter(String organizationIdParameter) {
        this.organizationIdParameter = organizationIdParameter;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {
        try {
            return super.attemptAuthentication(request, response);
        } catch (AuthenticationException e) {
            final Tenant tenant = StringUtils.hasText(request.getParameter(organizationIdParameter)) ? null
                    : tenantService.getDefaultTenant(null);
            if (tenant == null) {
                throw e;
            }
            return super.attemptAuthentication(new HttpServletRequestWrapper(request) {
                @Override
                public String getParameter(String name) {
                    return organizationIdParameter.equals(name) ? tenant.getId() : super.getParameter(name);
                }
            }, response);
        }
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
