/*
 * Stand-in for com.brirenex.jasperserver.api.logging.context.impl.BasicLoggingContextProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.context.impl;

import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.logging.context.LoggingContext;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;
import com.brirenex.jasperserver.api.logging.service.LoggingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps one logging context per thread. On flush, subclasses see the events first
 * (onFlushContext), then each event still in the context is handed to the logging service
 * configured for its class, and the context is emptied.
 */
public class BasicLoggingContextProvider implements LoggingContextProvider {

    private Map<Class<? extends LoggableEvent>, LoggingService> loggingServices = Collections.emptyMap();

    private final ThreadLocal<LoggingContext> context = new ThreadLocal<LoggingContext>() {
        @Override
        protected LoggingContext initialValue() {
            return new ListLoggingContext();
        }
    };

    public void setLoggingServices(Map<Class<? extends LoggableEvent>, LoggingService> loggingServices) {
        this.loggingServices = loggingServices;
    }

    public LoggingContext getContext() {
        return context.get();
    }

    public boolean isLoggingEnabled(Class<? extends LoggableEvent> eventClass) {
        return getLoggingService(eventClass) != null;
    }

    public void flushContext() {
        try {
            onFlushContext();
            for (LoggableEvent event : getContext().getAllEvents()) {
                LoggingService service = getLoggingService(event.getClass());
                if (service != null) {
                    service.saveEvent(event);
                }
            }
        } finally {
            context.remove();
        }
    }

    /**
     * Called on flush before the events are handed on; the events may still be changed or removed.
     */
    protected void onFlushContext() {
    }

    private LoggingService getLoggingService(Class<?> eventClass) {
        for (Map.Entry<Class<? extends LoggableEvent>, LoggingService> entry : loggingServices.entrySet()) {
            if (entry.getKey().isAssignableFrom(eventClass)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static class ListLoggingContext implements LoggingContext {

        private final List<LoggableEvent> events = new ArrayList<LoggableEvent>();

        public void logEvent(LoggableEvent event) {
            events.add(event);
        }

        public List<LoggableEvent> getAllEvents() {
            return new ArrayList<LoggableEvent>(events);
        }

        public void removeEvents(List<LoggableEvent> toRemove) {
            events.removeAll(toRemove);
        }

        public void clearAllEvents() {
            events.clear();
        }
    }
}
