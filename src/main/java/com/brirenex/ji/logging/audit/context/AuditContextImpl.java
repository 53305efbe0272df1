/*
 * Tracks audit events for the current request on top of the logging context, and filters them by
 * the request type stored for each thread. The enabled-events mapping is keyed by request type,
 * then by event type name. It decides which event types can be created or looked up, and its
 * pattern values decide which properties get attached. Events are built through the resource
 * factory, stamped with the user, tenant and request type, and logged into the current logging
 * context, where later lookups find them again. The doInAuditContext methods run callbacks against
 * opened events and absorb their exceptions by logging them and recording them as an "exception"
 * property on every opened event. The collaborators and maps must be injected before any other
 * call, and setRequestType should be called per thread before events are created, otherwise
 * INTERNAL applies.
 */
package com.brirenex.ji.logging.audit.context;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent;
import com.brirenex.jasperserver.api.logging.audit.context.RequestType;
import com.brirenex.jasperserver.api.logging.audit.context.RequestTypeListener;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;
import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

/**
 * Audit Context Implementation. To understand how audit context works see documentation for {@link com.brirenex.jasperserver.api.logging.audit.context.AuditContext}
 * interface.
 * <p>To add/change generic audit context for single back-end operation auditCallback should implement {@link com.brirenex.jasperserver.api.logging.audit.context.AuditContext.AuditContextCallback}</p>
 * <p>To add/change audit context for single back-end operation attached to some audit event type auditCallback should implement {@link com.brirenex.jasperserver.api.logging.audit.context.AuditContext.AuditContextCallbackWithEvent}</p>
 *
 * @see com.brirenex.jasperserver.api.logging.audit.context.AuditContext
 * @see com.brirenex.jasperserver.api.logging.context.LoggingContext
 */
public class AuditContextImpl implements AuditContext, RequestTypeListener, Serializable {

    private static final Log log = LogFactory.getLog(AuditContextImpl.class);

    private LoggingContextProvider loggingContextProvider;
    private ResourceFactory clientClassFactory;
    private SecurityContextProvider securityContextProvider;
    private Map<String, String> resourceTypeMap;

    /**
     * get() is overridden so that a thread which never called setRequestType, or set null, reads
     * RequestType.INTERNAL; every lookup in enabledEventsMapping therefore uses INTERNAL's entry
     * by default.
     */
    private ThreadLocal<RequestType> threadLocalRequestType = new ThreadLocal<RequestType>() {
        @Override
        public RequestType get() {
            RequestType requestType = super.get();
            return requestType != null ? requestType : RequestType.INTERNAL;
        }
    };

    // configuration part
    private Map<RequestType, Map<String, String>> enabledEventsMapping;
    /**
     * Maps a property type name to the converter class that fills in a property's value; a fresh
     * instance is created through the no-arg constructor for each property added.
     */
    private Map<String, Class<? extends AuditEventPropertyConverter>> auditEventPropertyConverterMap;

    /**
     * Returns the request type of the calling thread only, falling back to INTERNAL when none was
     * set.
     */
    public RequestType getRequestType() {
        return threadLocalRequestType.get();
    }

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

    /**
     * Outer key is the request type; inner keys are the audited event type names, and each value
     * is a property pattern of the form "positive|negative" used by isAuditEnabledForProperty. A
     * missing inner key disables that event type for that request type.
     */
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
     * Filters the current logging context's events down to AuditEvent instances, keeping their
     * order; a new list is built on every call, so callers may modify it freely.
     */
    public List<AuditEvent> getAllAuditEvents() {
        final List<AuditEvent> auditEventList = new ArrayList<AuditEvent>();
        for (LoggableEvent loggableEvent : loggingContextProvider.getContext().getAllEvents()) {
            if (loggableEvent instanceof AuditEvent) {
                auditEventList.add((AuditEvent) loggableEvent);
            }
        }
        return auditEventList;
    }

    /**
     * A blank name yields null, while a valid name with no matching events yields an empty list.
     */
    public List<AuditEvent> getAuditEvents(String auditEventTypeName) {
        if (!StringUtils.hasText(auditEventTypeName)) return null;
        final List<AuditEvent> auditEventList = new ArrayList<AuditEvent>();
        for(AuditEvent auditEvent : getAllAuditEvents()){
            if (auditEventTypeName.equals(auditEvent.getEventType())){
                 auditEventList.add(auditEvent);
            }
        }
        return auditEventList;
    }

    /**
     * Returns the first not-closed event of this type in logging-context order. It yields null
     * when the type is not enabled for the current thread's request type, even if such an event
     * was logged earlier. It relies on every logged AuditEvent also being a CloseableEvent.
     */
    public AuditEvent getOpenedAuditEvent(String auditEventTypeName) {
        if (!StringUtils.hasText(auditEventTypeName)) return null;

        if (!enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventTypeName)) return null;

        for (AuditEvent auditEvent : getAllAuditEvents()) {
            final Boolean isClosed = ((CloseableEvent) auditEvent).isClosed();
            if (auditEventTypeName.equals(auditEvent.getEventType()) && !isClosed) {
                return auditEvent;
            }
        }

        return null;
    }

    /**
     * Unlike getOpenedAuditEvent, this applies no request-type filtering and returns every
     * not-closed audit event of any type.
     */
    public List<AuditEvent> getOpenedAuditEvents() {
        final List<AuditEvent> auditEventList = new ArrayList<AuditEvent>();
        for(AuditEvent auditEvent : getAllAuditEvents()){
             final Boolean isClosed = ((CloseableEvent) auditEvent).isClosed();
             if (!isClosed){
                  auditEventList.add(auditEvent);
             }
        }

        return auditEventList;
    }

    /**
     * Null is ignored, and events that are not CloseableEvent are left as they are.
     */
    public void closeAuditEvent(AuditEvent auditEvent) {
        if (auditEvent == null) return;

        if (auditEvent instanceof CloseableEvent) {
            ((CloseableEvent) auditEvent).close();
        }
    }

    /**
     * The concrete property class comes from the factory's implementation mapping for the
     * AuditEventProperty interface; the caller must still link it to an event.
     */
    private AuditEventProperty createEmptyAuditEventProperty(String propertyTypeName) {
        AuditEventProperty auditEventProperty = (AuditEventProperty) clientClassFactory.newObject(
                clientClassFactory.getImplementationClass(AuditEventProperty.class));

        auditEventProperty.setPropertyType(propertyTypeName);

        return auditEventProperty;
    }

    /**
     * Reads the tenant from the Spring Security principal; no authentication, or a principal that
     * is not TenantQualified, gives null.
     */
    private String getContextTenantId() {
        Authentication authenticationToken = SecurityContextHolder.getContext().getAuthentication();
        if(authenticationToken==null) return null;
        if(authenticationToken.getPrincipal() instanceof TenantQualified){
            TenantQualified tenantQualified = (TenantQualified) authenticationToken.getPrincipal();
            return tenantQualified.getTenantId();
        } else {
            return null;
        }
    }

    public AuditEvent createAuditEvent(String auditEventTypeName) {
        // only event types enabled for the current request type are audited
        if (!StringUtils.hasText(auditEventTypeName)
                || !enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventTypeName)) {
            return null;
        }

        // An already-opened event of the same type is reused, so repeated calls within one request
        // return the same instance until it is closed, and only new events are stamped and logged.
        AuditEvent auditEvent = getOpenedAuditEvent(auditEventTypeName);
        if (auditEvent == null) {
            auditEvent = (AuditEvent) clientClassFactory.newObject(
                    clientClassFactory.getImplementationClass(AuditEvent.class));
            auditEvent.setEventType(auditEventTypeName);
            auditEvent.setEventDate(new Date());
            auditEvent.setUsername(securityContextProvider.getContextUsername());
            auditEvent.setTenantId(getContextTenantId());
            // The request type is stored as the enum's string form.
            auditEvent.setRequestType(threadLocalRequestType.get().toString());

            if (enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventTypeName)) {
                // Logging the event into the context is what makes it visible to getAllAuditEvents
                // and later lookups.
                loggingContextProvider.getContext().logEvent(auditEvent);
            }
        }
        return auditEvent;
    }

    /**
     * Null passes through as null; a type with no entry in resourceTypeMap falls back to
     * "Resource". For example, an unmapped "foo" yields "Resource".
     */
    private String getResourceType(String externalResourceType) {
        if (externalResourceType == null) return null;
        String resourceType = resourceTypeMap.get(externalResourceType);
        if (resourceType == null) resourceType = "Resource";
        return resourceType;
    }

    public AuditEvent createAuditEvent(String auditEventTypeName, String resourceUri, String resourceType) {
        AuditEvent auditEvent = createAuditEvent(auditEventTypeName);

        // The URI and type are written even when an existing opened event was reused, replacing
        // whatever values it held.
        if (auditEvent != null) {
            auditEvent.setResourceUri(resourceUri);
            auditEvent.setResourceType(getResourceType(resourceType));
        }

        return auditEvent;
    }

    public AuditEvent getOrCreateAuditEvent(String auditEventTypeName){
        AuditEvent auditEvent = getOpenedAuditEvent(auditEventTypeName);
        if (auditEvent == null){
            // here it can return null for non-audit events
            auditEvent = createAuditEvent(auditEventTypeName);
        }
        return auditEvent;
    }

    private boolean isPropertyTypePresentInPattern(String propertyTypeName, String pattern) {
        // Patterns are separated by commas or semicolons, and "*" becomes ".*" with no other
        // escaping. For example, "report*; input*" gives the regexes "report.*" and "input.*", and
        // "reportUri" matches the first. A pattern made only of separators splits into zero parts
        // and returns false. An empty pattern becomes the regex "", which matches no non-empty
        // name.
        String[] splittedEnabledEventTypesPattern = pattern.split("[,;]");
        if (splittedEnabledEventTypesPattern.length>0) {
            for (String eventTypePattern : splittedEnabledEventTypesPattern) {
                String regex = eventTypePattern.trim().replaceAll("\\*", ".*");
                Pattern compiledPattern = Pattern.compile(regex);
                Matcher matcher = compiledPattern.matcher(propertyTypeName);
                if (matcher.matches()) {
                    return true;
                }
            }
            // no matches
            return false;
        }
        // no pattern
        return false;
    }

    /**
     * Worked example: the value "*|exception" splits into positive "*" and negative "exception".
     * "reportUri" matches ".*" and not "exception", so it is enabled, while "exception" itself is
     * excluded. A value without "|" has no negatives, and only the first two "|" segments are
     * read.
     */
    private boolean isAuditEnabledForProperty(String propertyTypeName, String auditEventTypeName) {
        String propertiesPattern = enabledEventsMapping.get(threadLocalRequestType.get()).get(auditEventTypeName);
        if (StringUtils.hasText(propertiesPattern)) {
            String[] splittedEventTypesPattern = propertiesPattern.split("\\|");
            /*
            Format of propertiesPattern: positive-patterns|negative-patterns
            Commas or semicolons separate patterns
            */
            //split event types by "|"
            String enabledEventTypesPattern = propertiesPattern;
            String disabledEventTypesPattern = "";
            if (splittedEventTypesPattern.length > 1) {
                enabledEventTypesPattern = splittedEventTypesPattern[0];
                disabledEventTypesPattern = splittedEventTypesPattern[1];
            }

            /*Algorithm:
            1. If at least one positive pattern matches propertyTypeName
            1.1. If no negative patterns match propertyTypeName
            audit for property is enabled
            */
            if (isPropertyTypePresentInPattern(propertyTypeName, enabledEventTypesPattern)) {
                if (!isPropertyTypePresentInPattern(propertyTypeName, disabledEventTypesPattern)) {
                    return true;
                }
            }
        }
        /*
       2. No positive patterns where defined - audit for this request type and event type is disabled.
       3. No positive patterns where defined for property - audit for this request type, event type
          and property is disabled.*/
        return false;
    }

    /**
     * Each call creates a new converter. An unregistered type is logged as a warning and raised as
     * a JSException, and reflective instantiation failures are wrapped in JSExceptionWrapper; both
     * propagate to the caller.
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
     * The property is checked against the pattern for the event's own type under the current
     * thread's request type.
     */
    public void addPropertyToAuditEvent(String propertyTypeName, Object param, AuditEvent auditEvent) {
        if (!StringUtils.hasText(propertyTypeName) || auditEvent == null) {
            return;
        }
        if (isAuditEnabledForProperty(propertyTypeName, auditEvent.getEventType())) {
            AuditEventProperty auditEventProperty = createEmptyAuditEventProperty(propertyTypeName);
            auditEventProperty.setAuditEvent(auditEvent);
            // The property is attached to the event before conversion, so if the converter lookup
            // or convert throws, the property stays in the list without a converted value.
            auditEvent.getAuditEventProperties().add(auditEventProperty);

            AuditEventPropertyConverter auditEventPropertyConverter = getAuditEventPropertyConverter(auditEventProperty.getPropertyType());
            auditEventPropertyConverter.convert(param, auditEventProperty);
        }
    }

    public void setResourceTypeToAuditEvent(String resourceType, AuditEvent auditEvent) {
        if (auditEvent != null) {
            auditEvent.setResourceType(getResourceType(resourceType));
        }
    }

    /**
     * Records the failure on every opened event of any type, subject to each event's "exception"
     * pattern. Exceptions thrown while recording are not caught by the calling doInAuditContext.
     */
    private void catchDoInAuditContextException(Exception e) {
        log.warn("An exception occurred during audit logging of last action, possibly not all action details will be available", e);

        for (AuditEvent openedAuditEvent : getOpenedAuditEvents()) {
            addPropertyToAuditEvent("exception", e, openedAuditEvent);
        }
    }

    /**
     * The callback runs only when audit events are enabled in the logging context, and any
     * exception it throws is logged and recorded rather than passed to the caller.
     */
    @Override
    public void doInAuditContext(AuditContextCallback auditCallback) {
        try {
            if (loggingContextProvider.isLoggingEnabled(AuditEvent.class) && auditCallback != null) {
                auditCallback.execute();
            }
        } catch (Exception e) {
            catchDoInAuditContextException(e);
        }
    }

    /**
     * Runs the callback only against an already-opened event of an enabled type; it never creates
     * one, so nothing happens when no such event is open.
     */
    public void doInAuditContext(String auditEventType, AuditContextCallbackWithEvent auditCallback) {
        try {
            if (loggingContextProvider.isLoggingEnabled(AuditEvent.class) && auditCallback != null &&
                    enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventType)) {
                AuditEvent auditEvent = getOpenedAuditEvent(auditEventType);
                if (auditEvent != null) {
                    auditCallback.execute(auditEvent);
                }
            }
        } catch (Exception e) {
            catchDoInAuditContextException(e);
        }
    }

    public void doInAuditContext(String[] auditEventTypes, AuditContextCallbackWithEvent auditCallback) {
        try {
            if (loggingContextProvider.isLoggingEnabled(AuditEvent.class) && auditCallback != null) {
                // The opened events are read once before the loop, so events opened or closed by
                // the callback are not seen in later iterations.
                List<AuditEvent> openedAuditEvents = getOpenedAuditEvents();

                // Each enabled type passes only its first opened event to the callback; a type
                // listed twice runs the callback twice on that same event.
                for (String auditEventType : auditEventTypes) {
                    if (enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventType)) {
                        // only the first opened event of each type is passed to the callback
                        for (AuditEvent openedAuditEvent : openedAuditEvents) {
                            if (openedAuditEvent.getEventType().equals(auditEventType)) {
                                auditCallback.execute(openedAuditEvent);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            catchDoInAuditContextException(e);
        }
    }

}
