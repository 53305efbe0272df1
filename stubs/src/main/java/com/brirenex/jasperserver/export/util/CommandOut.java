/*
 * Stand-in for com.brirenex.jasperserver.export.util.CommandOut,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Progress messages of import and export runs.
 */
public class CommandOut {

    private static final CommandOut INSTANCE = new CommandOut();

    private final Log log = LogFactory.getLog(CommandOut.class);

    public static CommandOut getInstance() {
        return INSTANCE;
    }

    public void debug(String message) {
        log.debug(message);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warn(message);
    }

    public void error(String message) {
        log.error(message);
    }

    public void error(String message, Throwable cause) {
        log.error(message, cause);
    }
}
