/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.TenantService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

import java.util.List;

public interface TenantService {

    Tenant getTenant(ExecutionContext context, String tenantId);

    Tenant getDefaultTenant(ExecutionContext context);

    List<Tenant> getSubTenantList(ExecutionContext context, String parentTenantId);

    List<Tenant> getAllSubTenantList(ExecutionContext context, String parentTenantId);

    List<Tenant> getAllSubTenantList(ExecutionContext context, String parentTenantId, String text, int depth, String sortBy);

    List<String> getAllSubTenantIdList(ExecutionContext context, String parentTenantId);

    String getUniqueTenantId(String alias);

    String getTenantIdBasedOnRepositoryUri(ExecutionContext context, String uri);

    /**
     * Store, change and remove an organization (the licence aspect wraps these three).
     */
    void putTenant(ExecutionContext context, Tenant tenant);

    void updateTenant(ExecutionContext context, Tenant tenant);

    void deleteTenant(ExecutionContext context, String tenantId);

    /**
     * Makes the theme the organization's active one (the theme interceptor wraps this and putTenant).
     */
    void setTenantActiveTheme(ExecutionContext context, String tenantId, String themeName);
}
