/*
 * Stand-in for com.brirenex.jasperserver.export.modules.ImporterModuleContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules;

import java.io.File;
import java.util.Map;

import com.brirenex.jasperserver.export.Parameters;

public interface ImporterModuleContext {

    /**
     * The parameters of the import task.
     */
    Parameters getParameters();

    /**
     * The folder the import is read from.
     */
    File getBaseDirectory();

    /**
     * Tenant ids of the import mapped to the ids they were given on this server.
     */
    Map<String, String> getNewGeneratedTenantIds();
}
