/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.diagnostic.LoggerLevelChangeInitiator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util.diagnostic;

public enum LoggerLevelChangeInitiator {
    DIAGNOSTICS,
    SERVER_SETTINGS
}
