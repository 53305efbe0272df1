/*
 * Filters audit events when the logging context is flushed. Each audit event is first passed to
 * the subclass hook, then to the listeners registered for all event types and for its own type;
 * any veto removes it from the context. On context refresh, a license without the audit feature
 * causes a warning, and unless monitoring is on, the listener map is emptied. With an empty map no
 * listener is ever consulted and every audit event is kept.
 */
package com.brirenex.ji.logging.context;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.logging.context.impl.BasicLoggingContextProvider;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.logging.audit.custom.AuditEventListener;
import com.brirenex.ji.logging.audit.service.AuditService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public abstract class BasicProLoggingContextProvider extends BasicLoggingContextProvider implements ApplicationListener<ContextRefreshedEvent> {

    private static final Log log = LogFactory.getLog(BasicProLoggingContextProvider.class);

    private AuditService auditService;
    /**
     * Keys are audit event type names, or the wildcard below for listeners that see every event; a
     * null map means no listeners.
     */
    private Map<String, List<AuditEventListener>> auditEventListenerMap;

    public static final String ALL_AUDIT_EVENT_TYPES = "*";

    /**
     * Optional; when no license manager bean is present, the license check on refresh is skipped
     * entirely.
     */
    @Autowired(required = false)
    @Qualifier("licenseManager")
    private LicenseManager licenseManager;

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    public void setAuditEventListenerMap(Map<String, List<AuditEventListener>> auditEventListenerMap) {
        this.auditEventListenerMap = auditEventListenerMap;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {

        // Only an explicit "not supported" answer from the license manager triggers this branch.
        if (licenseManager != null && !licenseManager.isAuditFeatureSupported()) {
            // The warning is logged only when audit logging is actually turned on.
            if (isLoggingEnabled(AuditEvent.class)) {
                String message = "Audit feature has been configured but "
                        + "is unavailable under the current license. "
                        + "Please contact support at Jaspersoft.com for help.";
                log.warn(message);
            }
            // Replacing the map, rather than clearing it, leaves the injected map object
            // unchanged.
            if (!auditService.isMonitoringEnabled()) {
                auditEventListenerMap = new HashMap<String, List<AuditEventListener>>(0);
            }
        }
    }

    /**
     * Called for each audit event before any listener sees it.
     */
    protected abstract void processAuditEvent(AuditEvent auditEvent);

    @Override
    protected void onFlushContext() {
        // Vetoed events are gathered here and removed after the loop, so the context's events are
        // not changed while they are being iterated.
        List<LoggableEvent> eventsToRemove = new ArrayList<LoggableEvent>();

        for (LoggableEvent loggableEvent : getContext().getAllEvents()) {
            if (loggableEvent instanceof AuditEvent) {
                AuditEvent auditEvent = (AuditEvent) loggableEvent;

                processAuditEvent (auditEvent);

                String auditEventTypeName = auditEvent.getEventType();
                boolean shouldBeSaved = true;

                // Wildcard listeners are added before the type-specific ones, so they are
                // consulted first.
                List<AuditEventListener> listeners = new ArrayList<AuditEventListener>();
                if (auditEventListenerMap != null) {
                    if (auditEventListenerMap.get (ALL_AUDIT_EVENT_TYPES) != null) {
                        listeners.addAll (auditEventListenerMap.get(ALL_AUDIT_EVENT_TYPES));
                    }
                    if (auditEventListenerMap.get (auditEventTypeName) != null) {
                        listeners.addAll (auditEventListenerMap.get(auditEventTypeName));
                    }
                }

                // once a listener vetoes the event, the remaining listeners are not consulted
                for (AuditEventListener auditEventListener : listeners) {
                    shouldBeSaved = (shouldBeSaved && auditEventListener.onSave(auditEvent));
                    if (!shouldBeSaved) break;
                }

                // An event with no listeners, or one that every listener accepts, stays in the
                // context to be saved.
                if (!shouldBeSaved) {
                    eventsToRemove.add(loggableEvent);
                }
            }
        }

        if (!eventsToRemove.isEmpty()) {
            getContext().removeEvents(eventsToRemove);
        }
    }

}
