/*
 * Stand-in for com.brirenex.jasperserver.api.logging.audit.context.RequestType,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.audit.context;

public enum RequestType {
    WEB_SERVICES,
    GUI,
    INTERNAL
}
