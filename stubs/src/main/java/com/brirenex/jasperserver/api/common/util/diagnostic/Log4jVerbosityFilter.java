/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.diagnostic.Log4jVerbosityFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util.diagnostic;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public interface Log4jVerbosityFilter {

    void updateVerbosityThreshold(Logger logger, Level level);
}
