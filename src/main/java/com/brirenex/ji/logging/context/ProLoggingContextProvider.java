package com.brirenex.ji.logging.context;

import com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

/**
 * The logging context provider the program runs with. An audit event that reaches the flush is
 * finished: it is closed before the listeners see it and it is handed to the audit service.
 */
public class ProLoggingContextProvider extends BasicProLoggingContextProvider {

    protected void processAuditEvent(AuditEvent event) {
        if (event instanceof CloseableEvent && !((CloseableEvent) event).isClosed()) {
            ((CloseableEvent) event).close();
        }
    }
}
