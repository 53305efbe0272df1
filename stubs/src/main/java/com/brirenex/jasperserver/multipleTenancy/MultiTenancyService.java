/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.MultiTenancyService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

public interface MultiTenancyService {

    /**
     * Work done with the organization operations, as one unit.
     */
    interface Command {
        Object execute(ServiceOperations service);
    }

    interface ServiceOperations {

        Tenant createTenant(ExecutionContext context, Tenant tenant, boolean createDefaultContent);

        Tenant updateTenant(ExecutionContext context, Tenant tenant);

        void deleteTenant(ExecutionContext context, String tenantId);

        void createUser(ExecutionContext context, User user);
    }

    Object executeCommand(Command command);
}
