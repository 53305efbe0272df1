/*
 * Stand-in for com.brirenex.jasperserver.api.logging.service.LoggingService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.service;

import com.brirenex.jasperserver.api.logging.context.LoggableEvent;

import java.util.List;

public interface LoggingService {

    void saveEvent(LoggableEvent event);

    void saveEvents(List<LoggableEvent> events);
}
