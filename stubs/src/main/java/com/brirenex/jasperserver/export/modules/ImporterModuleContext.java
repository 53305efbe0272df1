/*
 * Stand-in for com.brirenex.jasperserver.export.modules.ImporterModuleContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules;

import java.util.Map;

public interface ImporterModuleContext {

    /**
     * Tenant ids of the import mapped to the ids they were given on this server.
     */
    Map<String, String> getNewGeneratedTenantIds();
}
