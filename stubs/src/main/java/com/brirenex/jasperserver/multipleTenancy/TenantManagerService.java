/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.TenantManagerService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

public interface TenantManagerService {

    void create(ExecutionContext context, Tenant tenant);

    void update(ExecutionContext context, Tenant tenant);

    void delete(ExecutionContext context, String tenantId);
}
