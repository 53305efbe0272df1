/*
 * Stand-in for com.brirenex.jasperserver.api.logging.context.LoggingContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.context;

import java.util.List;

/**
 * The events logged during one unit of work (a request, a job).
 */
public interface LoggingContext {

    void logEvent(LoggableEvent event);

    List<LoggableEvent> getAllEvents();

    void removeEvents(List<LoggableEvent> events);

    void clearAllEvents();
}
