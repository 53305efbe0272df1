/*
 * Stand-in for the host server's organization management (com.brirenex.jasperserver), the beans the parts
 * name tenantManagerService and multiTenancyService: creates, changes and removes organizations through the
 * tenant service, and creates their users through the user service.
 */
package com.brirenex.jasperserver.multipleTenancy.impl;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.InMemoryUserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyService;
import com.brirenex.jasperserver.multipleTenancy.TenantManagerService;

/**
 * Every change goes through the tenant service bean, so what wraps that bean (the licence aspect) applies.
 */
public class OrganizationManagerService implements TenantManagerService, MultiTenancyService {

    private TenantService tenantService;
    private InMemoryUserAuthorityService userAuthorityService;

    private final ServiceOperations operations = new ServiceOperations() {

        public Tenant createTenant(ExecutionContext context, Tenant tenant, boolean createDefaultContent) {
            create(context, tenant);
            return tenantService.getTenant(context, tenant.getId());
        }

        public Tenant updateTenant(ExecutionContext context, Tenant tenant) {
            update(context, tenant);
            return tenantService.getTenant(context, tenant.getId());
        }

        public void deleteTenant(ExecutionContext context, String tenantId) {
            delete(context, tenantId);
        }

        public void createUser(ExecutionContext context, User user) {
            userAuthorityService.putUser(context, user);
        }
    };

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setUserAuthorityService(InMemoryUserAuthorityService userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    public void create(ExecutionContext context, Tenant tenant) {
        if (tenantService.getTenant(context, tenant.getId()) != null) {
            throw new JSException("jsexception.tenant.already.exists", new Object[] {tenant.getId()});
        }
        tenantService.putTenant(context, tenant);
    }

    public void update(ExecutionContext context, Tenant tenant) {
        tenantService.updateTenant(context, tenant);
    }

    public void delete(ExecutionContext context, String tenantId) {
        tenantService.deleteTenant(context, tenantId);
    }

    public synchronized Object executeCommand(Command command) {
        return command.execute(operations);
    }
}
