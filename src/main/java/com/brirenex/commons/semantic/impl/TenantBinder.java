/*
 * Supplies the current user's tenant as a script binding value: getValue reads the authentication
 * from the thread's Spring Security context, derives a tenant id from its principal, and looks the
 * tenant up through the injected tenant service, which must be set before getValue is called.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.groovy.ScriptRunnerFactory;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

/**
 * Binder to inject tenant into access context
 */
public class TenantBinder implements ScriptRunnerFactory.Binder {

    private String name;

    private TenantService tenantService;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    private String getTenantId(Authentication authentication) {

        String tId = "";

        // authentication must be non-null here, or getPrincipal throws NullPointerException.
        Object principal = authentication.getPrincipal();

        if (principal instanceof TenantQualified) {
            tId = ((TenantQualified) principal).getTenantId();
        }

        // Falls back to "organizations" when the principal is not tenant-qualified or its id is
        // null, empty or whitespace only; for example an id of " " gives "organizations".
        return StringUtils.hasText(tId) ? tId : "organizations";
    }

    public Object getValue() {

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();


        return tenantService.getTenant(null, getTenantId(authentication));
    }
}
