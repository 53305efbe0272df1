/*
 * Flushes the logging context by passing each audit event to the subclass's processAuditEvent and
 * then to the configured listeners, any of which can veto saving it; vetoed events are removed
 * from the context afterwards. Spring sets the application context, audit service and listener
 * map, then afterPropertiesSet looks up an optional license manager bean. The context-refresh
 * callback uses that bean: under a license without audit support it warns if audit logging is on
 * and, unless monitoring is enabled, swaps in an empty listener map so no listener is ever called.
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
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public abstract class BasicProLoggingContextProvider extends BasicLoggingContextProvider implements ApplicationListener<ContextRefreshedEvent>, InitializingBean,  ApplicationContextAware {
    private static final Log log = LogFactory.getLog(BasicProLoggingContextProvider.class);
    private transient AuditService auditService;
    /**
     * Keys are audit event type names or ALL_AUDIT_EVENT_TYPES; each key maps to the listeners
     * notified for that type on flush.
     */
    private transient Map<String, List<AuditEventListener>> auditEventListenerMap;
    public static final String ALL_AUDIT_EVENT_TYPES = "*";
    private transient LicenseManager licenseManager;
    private transient ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    public void setAuditService(AuditService service) {
        this.auditService = service;
    }
    
    public void setAuditEventListenerMap(Map<String, List<AuditEventListener>> auditEventListenerMap) { 
        this.auditEventListenerMap = auditEventListenerMap;
    }

    /**
     * Spring calls setApplicationContext before afterPropertiesSet, so context is set here. With
     * no "licenseManager" bean the field stays null and the refresh callback skips all license
     * checks.
     */
    public void afterPropertiesSet() throws Exception {
        if(context.containsBean("licenseManager")) {
            licenseManager = (LicenseManager)context.getBean("licenseManager");
        }
    }
    
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if(licenseManager != null && !licenseManager.isAuditFeatureSupported()) {
            if(isLoggingEnabled(AuditEvent.class)) {
                String message = "Audit feature has been configured but ";
                message += "is unavailable under the current license. ";
                message += "Please contact support at Jaspersoft.com for help.";
                log.warn(message);
            }
            // Reached only when a license manager exists and denies audit; auditService must be
            // set by then or this call fails.
            if(!auditService.isMonitoringEnabled()) {
                auditEventListenerMap = new HashMap<String, List<AuditEventListener>>(0);
            }
        }
    }

    protected abstract void processAuditEvent(AuditEvent event);

    protected void onFlushContext() {
        List<LoggableEvent> eventsToRemove = new ArrayList<LoggableEvent>();

        List<LoggableEvent> loggableEvents = getContext().getAllEvents();
        for (LoggableEvent loggableEvent : loggableEvents) {
            if (loggableEvent instanceof AuditEvent) {
                AuditEvent auditEvent = (AuditEvent) loggableEvent;
                processAuditEvent(auditEvent);    

                // notifying listeners (if any) of the Audit Event
                String auditEventTypeName = auditEvent.getEventType();
                // Wildcard listeners are added before type-specific ones, so they run first; a
                // listener registered under both keys is called twice.
                List<AuditEventListener> listeners = new ArrayList<AuditEventListener>();

                if(auditEventListenerMap != null) {
                    if(auditEventListenerMap.get(ALL_AUDIT_EVENT_TYPES) != null) {
                        listeners.addAll(auditEventListenerMap.get(ALL_AUDIT_EVENT_TYPES));
                    }
                    if(auditEventListenerMap.get(auditEventTypeName) != null) {
                        listeners.addAll(auditEventListenerMap.get(auditEventTypeName));
                    }
                }
                boolean isOkToSave = true;
                for(AuditEventListener listener : listeners) {
                  // The && short-circuits: once one listener returns false, later listeners are
                  // not called. For example, with [A→true, B→false, C], C is never called and the
                  // event is marked for removal.
                  isOkToSave = isOkToSave && listener.onSave(auditEvent);
                }
                // processAuditEvent has already run for a vetoed event; the veto only removes it
                // from the context.
                if (!isOkToSave) {
                    eventsToRemove.add(loggableEvent);
                }
            }
        }

        // Vetoed events are removed in one batch after the loop, so the list being walked is not
        // changed during the walk.
        if(!eventsToRemove.isEmpty()) {
            getContext().removeEvents(eventsToRemove);
        }
    }
}
