/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.diagnostic.FilterBy,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util.diagnostic;

public enum FilterBy {
    USER_ID,
    SESSION_ID,
    RESOURCE_URI;

    public boolean isResourceUri() {
        return this == RESOURCE_URI;
    }
}
