/*
 * Builds and finds audit events for the current thread, using the thread's request type (INTERNAL
 * when unset) to decide which event types and properties are enabled. New events come from
 * clientClassFactory and are logged into the logging context. Every lookup rescans that context
 * for open events, so createAuditEvent reuses an open event of the same type instead of making a
 * second one. A property is added only when its type passes the event's enabled|disabled wildcard
 * patterns, and a converter registered for that type fills in its value. The doInAuditContext
 * variants run callbacks only while audit logging is enabled, and they record a callback's
 * exception as an "exception" property on open events.
 */
package com.brirenex.ji.logging.audit.context;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;
import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

public class AuditContextImpl implements AuditContext, RequestTypeListener {

    private static final Log log = LogFactory.getLog(AuditContextImpl.class);

    /**
     * Supplies the logging context whose event list is the only store of events; each lookup here
     * scans it again.
     */
    private LoggingContextProvider loggingContextProvider;
    /**
     * Creates AuditEvent and AuditEventProperty instances from their registered implementation
     * classes.
     */
    private ResourceFactory clientClassFactory;
    private SecurityContextProvider securityContextProvider;
    /**
     * Maps external resource type names to the names stored on events; getResourceType handles
     * names that are not mapped.
     */
    private Map<String, String> resourceTypeMap;
    /**
     * Each thread has its own value, and the get override turns an unset or null value into
     * INTERNAL, so enabledEventsMapping is always looked up with a non-null key.
     */
    private ThreadLocal<RequestType> threadLocalRequestType = new ThreadLocal<RequestType>() {

        @Override
        public RequestType get() {
            RequestType requestType = (RequestType) super.get();
            return requestType != null ? requestType : RequestType.INTERNAL;
        }
    };
    /**
     * Maps a request type to a map from event type to property pattern. An event type is enabled
     * only when its key is present, and the value holds the enabled|disabled property patterns.
     * There must be an entry for each request type in use, because the lookups call containsKey or
     * get on the result without a null check.
     */
    private Map<RequestType, Map<String, String>> enabledEventsMapping;
    /**
     * Maps a property type to its converter class; a new converter is built from the class for
     * each property added.
     */
    private Map<String, Class<? extends AuditEventPropertyConverter>> auditEventPropertyConverterMap;

    public RequestType getRequestType() {
        return threadLocalRequestType.get();
    }

    /**
     * Passing null makes later getRequestType calls on this thread return INTERNAL.
     */
    public void setRequestType(RequestType requestType) {
        threadLocalRequestType.set(requestType);
    }

    public void setLoggingContextProvider(LoggingContextProvider loggingContextProvider) {
        this.loggingContextProvider = loggingContextProvider;
    }

    public void setClientClassFactory(ResourceFactory clientClassFactory) {
        this.clientClassFactory = clientClassFactory;
    }

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public void setEnabledEventsMapping(Map<RequestType, Map<String, String>> enabledEventsMapping) {
        this.enabledEventsMapping = enabledEventsMapping;
    }

    public void setAuditEventPropertyConverterMap(Map<String, Class<? extends AuditEventPropertyConverter>> auditEventPropertyConverterMap) {
        this.auditEventPropertyConverterMap = auditEventPropertyConverterMap;
    }

    public void setResourceTypeMap(Map<String, String> resourceTypeMap) {
        this.resourceTypeMap = resourceTypeMap;
    }

    /**
     * Returns all audit events in current context.
     *
     * @return
     */
    public List<AuditEvent> getAllAuditEvents() {
        List<AuditEvent> auditEventList = new ArrayList<AuditEvent>();

        // Builds a new list on each call that holds only the AuditEvent entries, in the context's
        // order.
        for (LoggableEvent loggableEvent : loggingContextProvider.getContext().getAllEvents()) {
            if (loggableEvent instanceof AuditEvent) {
                auditEventList.add((AuditEvent) loggableEvent);
            }
        }
        return auditEventList;
    }

    /**
     * Returns all audit events with specified type in the current context.
     *
     * @param auditEventTypeName
     * @return
     */
    public List<AuditEvent> getAuditEvents(String auditEventTypeName) {
        // A blank or null type gives null rather than an empty list.
        if (!StringUtils.hasText(auditEventTypeName)) {
            return null;
        }
        List<AuditEvent> auditEventList = new ArrayList<AuditEvent>();

        for (AuditEvent auditEvent : getAllAuditEvents()) {
            if (auditEventTypeName.equals(auditEvent.getEventType())) {
                auditEventList.add(auditEvent);
            }
        }
        return auditEventList;
    }

    /**
     * Returns opened audit event with the specified type from the current context
     *
     * @param auditEventTypeName
     * @return returns null if no such event is found
     */
    public AuditEvent getOpenedAuditEvent(String auditEventTypeName) {
        if (!StringUtils.hasText(auditEventTypeName)) {
            return null;
        }

        // check if auditing is enabled for the event
        if (enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventTypeName)) {
            for (AuditEvent auditEvent : getAllAuditEvents()) {
                // Every AuditEvent in the context is cast to CloseableEvent here, so each one is
                // expected to implement it.
                Boolean isClosed = ((CloseableEvent) auditEvent).isClosed();
                if (auditEventTypeName.equals(auditEvent.getEventType()) && !isClosed) {
                    return auditEvent;
                }
            }
        }
        return null;
    }

    /**
     * Returns all opened audit events in the current context
     *
     * @return returns empty list if no such events are found
     */
    public List<AuditEvent> getOpenedAuditEvents() {
        List<AuditEvent> auditEventList = new ArrayList<AuditEvent>();

        for (AuditEvent auditEvent : getAllAuditEvents()) {
            if (!((CloseableEvent) auditEvent).isClosed()) {
                auditEventList.add(auditEvent);
            }
        }
        return auditEventList;
    }

    /**
     * Closes the audit event if it is closeable
     *
     * @param auditEvent
     */
    public void closeAuditEvent(AuditEvent auditEvent) {
        // Events that are not closeable are left unchanged.
        if (auditEvent != null && auditEvent instanceof CloseableEvent) {
            ((CloseableEvent) auditEvent).close();
        }
    }

    /**
     * Only the type is set; the caller attaches the property to its event and fills in the value.
     */
    private AuditEventProperty createEmptyAuditEventProperty(String propertyTypeName) {
        AuditEventProperty auditEventProperty =
                (AuditEventProperty) clientClassFactory.newObject(clientClassFactory.getImplementationClass(AuditEventProperty.class));
        auditEventProperty.setPropertyType(propertyTypeName);

        return auditEventProperty;
    }

    private String getContextTenantId() {
        // The tenant comes from the Spring Security principal. It is null when there is no
        // authentication or the principal is not TenantQualified.
        Authentication authenticationToken = SecurityContextHolder.getContext().getAuthentication();
        if (authenticationToken == null) {
            return null;
        }
        if (authenticationToken.getPrincipal() instanceof TenantQualified) {
            TenantQualified tenantQualified = (TenantQualified) authenticationToken.getPrincipal();
            return tenantQualified.getTenantId();
        }
        return null;
    }

    /**
     * Creates audit event with the specified type. If an opened event with same type already exists - returns it
     *
     * @param auditEventTypeName
     * @return null if the event type cannot be logged for current request type;
     * otherwise returns newly created event or existing one
     */
    public AuditEvent createAuditEvent(String auditEventTypeName) {
        // Null or blank types, and types not enabled for the current request type, give null
        // without touching the context.
        if (StringUtils.hasText(auditEventTypeName) &&
                enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventTypeName)) {
            // Repeated calls for one type return the same object while it stays open; a new event
            // is made only after it is closed.
            AuditEvent auditEvent = getOpenedAuditEvent(auditEventTypeName);

            if (auditEvent == null) {
                // create new event
                auditEvent = (AuditEvent) clientClassFactory.newObject(clientClassFactory.getImplementationClass(AuditEvent.class));

                auditEvent.setEventType(auditEventTypeName);
                auditEvent.setEventDate(new Date());
                auditEvent.setUsername(securityContextProvider.getContextUsername());
                auditEvent.setTenantId(getContextTenantId());
                // Stored as the enum constant's name, such as "GUI" or "INTERNAL".
                auditEvent.setRequestType(threadLocalRequestType.get().toString());

                if (enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventTypeName)) {
                    // Logging the event into the context is what lets getOpenedAuditEvent find it
                    // later; without this step each call would create a fresh event.
                    loggingContextProvider.getContext().logEvent(auditEvent);
                }
            }

            return auditEvent;
        }
        return null;
    }

    /**
     * Null stays null, and a type missing from resourceTypeMap is stored as "Resource".
     */
    private String getResourceType(String externalResourceType) {
        if (externalResourceType == null) {
            return null;
        }
        String resourceType = resourceTypeMap.get(externalResourceType);
        if (resourceType == null) {
            resourceType = "Resource";
        }
        return resourceType;
    }

    /**
     * When an open event is reused, its URI and resource type are overwritten with these
     * arguments; a null event is returned unchanged.
     */
    public AuditEvent createAuditEvent(String auditEventTypeName, String resourceUri, String resourceType) {
        AuditEvent auditEvent = createAuditEvent(auditEventTypeName);
        if (auditEvent != null) {
            auditEvent.setResourceUri(resourceUri);
            auditEvent.setResourceType(getResourceType(resourceType));
        }
        return auditEvent;
    }

    /**
     * Gets or creates audit event
     *
     * @param auditEventTypeName
     * @return null if the event type cannot be logged for current request type;
     * otherwise returns existing opened or newly created event
     */
    public AuditEvent getOrCreateAuditEvent(String auditEventTypeName) {
        // When no event of the type is open, createAuditEvent makes one, or returns null if the
        // type is not enabled for this request type.
        AuditEvent auditEvent = getOpenedAuditEvent(auditEventTypeName);
        if (auditEvent == null) {
            auditEvent = createAuditEvent(auditEventTypeName);
        }

        return auditEvent;
    }

    /**
     * Pattern items are split on commas or semicolons and trimmed. Each is matched against the
     * whole property name, with * turned into .* and other characters keeping their regex meaning:
     * for "report*;uri", the name "reportId" matches "report.*". An empty pattern splits into one
     * empty item, which matches only an empty name.
     */
    private boolean isPropertyTypePresentInPattern(String propertyTypeName, String pattern) {
        String[] splittedEnabledEventTypesPattern = pattern.split("[,;]");
        // A pattern made only of separators, such as ",", splits into no items and matches
        // nothing.
        if (splittedEnabledEventTypesPattern.length > 0) {
            for (String eventTypePattern : splittedEnabledEventTypesPattern) {
                // replace * symbol with regular expression lang operators
                String regex = eventTypePattern.trim().replaceAll("\\*", ".*");
                Matcher matcher = Pattern.compile(regex).matcher(propertyTypeName);
                if (matcher.matches()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private boolean isAuditEnabledForProperty(String propertyTypeName, String auditEventTypeName) {
        // Reads the pattern for the event's type under the current request type; a missing or
        // blank pattern disables every property.
        String propertiesPattern = enabledEventsMapping.get(threadLocalRequestType.get()).get(auditEventTypeName);

        if (StringUtils.hasText(propertiesPattern)) {
            // "enabled|disabled" property type patterns
            String[] splittedEventTypesPattern = propertiesPattern.split("\\|");
            String enabledEventTypesPattern = propertiesPattern;
            String disabledEventTypesPattern = "";
            
            if(splittedEventTypesPattern.length > 1){
                enabledEventTypesPattern = splittedEventTypesPattern[0];
                disabledEventTypesPattern = splittedEventTypesPattern[1];
            }

            if (isPropertyTypePresentInPattern(propertyTypeName, enabledEventTypesPattern)
                    && !isPropertyTypePresentInPattern(propertyTypeName, disabledEventTypesPattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs a warning and throws JSException when no converter is registered for the type, and
     * wraps instantiation errors in JSExceptionWrapper. The class needs an accessible no-argument
     * constructor.
     */
    private AuditEventPropertyConverter getAuditEventPropertyConverter(String propertyType) {
        try {
            Class<? extends AuditEventPropertyConverter> clazz = auditEventPropertyConverterMap.get(propertyType);
            if (clazz == null) {
                String message = MessageFormat.format("AuditEventPropertyConverter for property of type [{0}] was not registered", propertyType);
                log.warn(message);
                throw new JSException(message);
            }
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new JSExceptionWrapper(e);
        } catch (IllegalAccessException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    /**
     * Adds property with specified type and value to the specified event
     *
     * @param propertyTypeName
     * @param param
     * @param auditEvent
     */
    public void addPropertyToAuditEvent(String propertyTypeName, Object param, AuditEvent auditEvent) {
        // A blank type or a null event is ignored without error.
        if (!StringUtils.hasText(propertyTypeName) || auditEvent == null) {
            return;
        }

        // Property can only be added if
        // enabling mechanism permits it (defined for event).
        if (isAuditEnabledForProperty(propertyTypeName, auditEvent.getEventType())) {
            // The property is added to the event before its converter is looked up, so if the
            // lookup or the conversion throws, the property is already in the event's list.
            AuditEventProperty auditEventProperty = createEmptyAuditEventProperty(propertyTypeName);
            auditEventProperty.setAuditEvent(auditEvent);
            auditEvent.getAuditEventProperties().add(auditEventProperty);

            AuditEventPropertyConverter auditEventPropertyConverter =
                    getAuditEventPropertyConverter(auditEventProperty.getPropertyType());
            auditEventPropertyConverter.convert(param, auditEventProperty);
        }
    }

    /**
     * Sets resourceType to the audit event
     *
     * @param resourceType
     * @param auditEvent
     */
    public void setResourceTypeToAuditEvent(String resourceType, AuditEvent auditEvent) {
        if (auditEvent != null) {
            auditEvent.setResourceType(getResourceType(resourceType));
        }
    }

    /**
     * Each open event is offered the exception as an "exception" property, which is kept only
     * where that event's pattern enables it.
     */
    private void catchDoInAuditContextException(Exception e) {
        log.warn("An exception occurred during audit logging of last action, possibly not all action details will be available", e);
        for (AuditEvent openedAuditEvent : getOpenedAuditEvents()) {
            addPropertyToAuditEvent("exception", e, openedAuditEvent);
        }
    }

    /**
     * Runs arbitrary code in the scope of audit context. Useful for transactional (auditing) code execution.
     */
    public void doInAuditContext(AuditContext.AuditContextCallback callback) {
        try {
            // Skipped when audit logging is off or the callback is null; any Exception from the
            // callback is caught and recorded instead of propagating.
            if (loggingContextProvider.isLoggingEnabled(AuditEvent.class) && callback != null) {
                callback.execute();
            }
        } catch (Exception e) {
            catchDoInAuditContextException(e);
        }
    }

    /**
     * Runs arbitrary code in the scope of audit context. Useful for transactional (auditing) code execution.
     */
    public void doInAuditContext(String auditEventType, AuditContext.AuditContextCallbackWithEvent callback) {
        try {
            if (loggingContextProvider.isLoggingEnabled(AuditEvent.class) && callback != null
                    && enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventType)) {
                // The callback runs only with the first open event of the type, and not at all
                // when none is open.
                AuditEvent auditEvent = getOpenedAuditEvent(auditEventType);
                if (auditEvent != null) {
                    callback.execute(auditEvent);
                }
            }
        } catch (Exception e) {
            catchDoInAuditContextException(e);
        }
    }

    /**
     * Runs arbitrary code in the scope of audit context. Useful for transactional (auditing) code execution.
     */
    public void doInAuditContext(String[] auditEventTypes, AuditContext.AuditContextCallbackWithEvent callback) {
        try {
            if (loggingContextProvider.isLoggingEnabled(AuditEvent.class) && callback != null) {
                // The open events are read once, so events the callback opens during the loop are
                // not passed to it; a type repeated in the array runs the callback again with the
                // same event.
                List<AuditEvent> openedAuditEvents = getOpenedAuditEvents();
                for (String auditEventType : auditEventTypes) {
                    if (enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventType)) {
                        // only the first opened event of each type is passed to the callback
                        for (AuditEvent openedAuditEvent : openedAuditEvents)
                            if (openedAuditEvent.getEventType().equals(auditEventType)) {
                                callback.execute(openedAuditEvent);
                                break;
                            }
                    }
                }
            }
        } catch (Exception e) {
            catchDoInAuditContextException(e);
        }
    }
}
