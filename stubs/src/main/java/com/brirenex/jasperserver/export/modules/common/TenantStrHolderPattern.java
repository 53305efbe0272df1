/*
 * Stand-in for com.brirenex.jasperserver.export.modules.common.TenantStrHolderPattern,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.common;

import java.util.Map;

public enum TenantStrHolderPattern {
    TENANT_ID,
    TENANT_QUALIFIED_NAME,
    TENANT_FOLDER_URI;

    /**
     * Replaces the tenant ids held in the string by the ids they were given on import.
     */
    public String replaceWithNewTenantIds(Map<String, String> newTenantIds, String value) {
        throw new UnsupportedOperationException("TenantStrHolderPattern.replaceWithNewTenantIds");
    }
}
