package com.brirenex.ji.logging.context;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.logging.context.impl.BasicLoggingContextProvider;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.logging.audit.custom.AuditEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/*
 * A JasperReports Server Professional version of class.
 * It extends <code>BasicLoggingContextProvider</code> class and implements <code>ApplicationListener</code>
 * interface. In <code>onApplicationEvent</code> method it checks for licence and prints a warning if the feature has been configured
 * but it's not available in the license.
 * It also defines a <code>auditEventListenerMap</code> listeners Map and a public constant for String type
 * <code>ALL_AUDIT_EVENT_TYPES "*"</code>
 */
public abstract class BasicProLoggingContextProvider extends BasicLoggingContextProvider implements ApplicationListener<ContextRefreshedEvent> {

    /**
     * The map is keyed by audit event type name, or by "*" for listeners that apply to every type;
     * null means no listeners.
     */
    private static final Log log = LogFactory.getLog(BasicProLoggingContextProvider.class);

    private Map<String, List<AuditEventListener>> auditEventListenerMap;

    public final static String ALL_AUDIT_EVENT_TYPES = "*";

    public void setAuditEventListenerMap(Map<String, List<AuditEventListener>> auditEventListenerMap) {
        this.auditEventListenerMap = auditEventListenerMap;
    }
    
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (!LicenseManager.isAuditFeatureSupported()) {
            String message = "Audit feature has been configured but " +
                    "is unavailable under the current license. " +
                    "Please contact support at Jaspersoft.com for help.";
            log.warn(message);
            // An empty map means onFlushContext finds no listeners, so every audit event is kept
            // and no custom listener is called.
            auditEventListenerMap = new HashMap<String, List<AuditEventListener>>(0);
        }
    }

    protected abstract void processAuditEvent(AuditEvent event);
    
    @SuppressWarnings({"unchecked"})
    protected void onFlushContext() {
        List<LoggableEvent> eventsToRemove = new ArrayList<LoggableEvent>();
        for (LoggableEvent loggableEvent : (List<LoggableEvent>) getContext().getAllEvents()) {
            if (loggableEvent instanceof AuditEvent) {
                AuditEvent auditEvent = (AuditEvent) loggableEvent;
                // This runs for every audit event, including ones a listener then rejects.
                processAuditEvent(auditEvent);
                String auditEventTypeName = auditEvent.getEventType();
                // getting list of listeners
                List<AuditEventListener> listeners = new ArrayList<AuditEventListener>();
                if (auditEventListenerMap != null) {
                    // adding listeners attached to all audit event types (*)
                    if (auditEventListenerMap.get(ALL_AUDIT_EVENT_TYPES) != null) {
                        // Wildcard listeners are collected before type-specific ones, so they run
                        // first. A listener registered under both "*" and the type is added twice.
                        listeners.addAll(auditEventListenerMap.get(ALL_AUDIT_EVENT_TYPES));
                    }
                    // adding event type listeners
                    if (auditEventListenerMap.get(auditEventTypeName) != null) {
                        listeners.addAll(auditEventListenerMap.get(auditEventTypeName));
                    }
                }
                // calling listeners until one of them rejects the event
                boolean shouldBeSaved = true;
                for (AuditEventListener auditEventListener : listeners) {
                    // After the first false, && short-circuits and later listeners are not called.
                    shouldBeSaved = shouldBeSaved && auditEventListener.onSave(auditEvent);
                }
                // removing event from logging context
                if (!shouldBeSaved) {
                    eventsToRemove.add(loggableEvent);
                }
            }
        }
        if (!eventsToRemove.isEmpty()){
            getContext().removeEvents(eventsToRemove);
        }
    }

}
