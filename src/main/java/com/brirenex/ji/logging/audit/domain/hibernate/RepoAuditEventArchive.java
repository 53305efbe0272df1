/*
 * Holds one archived audit event as a bean that AuditServiceImpl saves through Hibernate and
 * queries by the RepoAuditEventArchive name, and converts it in both directions. copyFromClient
 * fills the fields from any AuditEvent and builds a fresh set of archive property rows pointing
 * back to this event. toClient does the reverse, building a client AuditEvent and client
 * properties through the given ResourceFactory. Neither conversion touches the id, so an archived
 * copy gets its own identity when saved.
 */
package com.brirenex.ji.logging.audit.domain.hibernate;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.common.domain.impl.IdedObject;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Archive-table copy of an audit event. AuditServiceImpl.archiveAuditEvents moves live events
 * older than the configured age here, and purgeAuditEvents deletes them with their properties.
 */
public class RepoAuditEventArchive implements AuditEvent, IdedObject {

    /**
     * No conversion method reads or writes this; only setId and whatever loads or saves the bean
     * change it.
     */
    private long id;
    private String eventType;
    private Date eventDate;
    private String username;
    private String tenantId;
    private String resourceUri;
    private String resourceType;
    private String requestType;
    /**
     * Starts as an empty set so a new bean has no null collection; setAuditEventProperties can
     * still store null, which both conversion loops check for.
     */
    private Set<AuditEventProperty> auditEventProperties = new HashSet<AuditEventProperty>();

    /**
     * Public no-property constructor to add model objects to session
     */
    public RepoAuditEventArchive() {
        super();
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    /**
     * Returns the live set, not a copy, so changes made by a caller change this event's
     * properties.
     */
    public Set<AuditEventProperty> getAuditEventProperties() {
        return auditEventProperties;
    }

    /**
     * Stores the given set as is; copyFromClient uses this to swap in a whole new set rather than
     * editing the old one.
     */
    public void setAuditEventProperties(Set<AuditEventProperty> auditEventProperties) {
        this.auditEventProperties = auditEventProperties;
    }

    /**
     * The client event comes from the factory, and every property is converted and linked back to
     * it. The id stays behind.
     */
    public Object toClient(ResourceFactory clientClassFactory) {
        // The concrete client class is whatever the factory maps the AuditEvent interface to, so
        // the result type depends on that factory's setup.
        AuditEvent clientAuditEvent =
            (AuditEvent)clientClassFactory.newObject(
                    clientClassFactory.getImplementationClass(AuditEvent.class));
        clientAuditEvent.setEventType(getEventType());
        clientAuditEvent.setEventDate(getEventDate());
        clientAuditEvent.setUsername(getUsername());
        clientAuditEvent.setTenantId(getTenantId());
        clientAuditEvent.setResourceUri(getResourceUri());
        clientAuditEvent.setResourceType(getResourceType());
        clientAuditEvent.setRequestType(getRequestType());
        // A null property set is skipped and leaves the client event with whatever properties the
        // factory gave it.
        if (getAuditEventProperties() != null) {
            for (AuditEventProperty auditEventProperty : getAuditEventProperties()) {
                // Each stored property must implement IdedObject, or this cast throws
                // ClassCastException.
                AuditEventProperty clientAuditEventProperty =
                    (AuditEventProperty)((IdedObject)auditEventProperty).toClient(clientClassFactory);
                // The client property is linked to the new client event, not to this archive bean,
                // so the returned graph holds no persistent objects.
                clientAuditEventProperty.setAuditEvent(clientAuditEvent);
                // The factory-made event must return a non-null, modifiable set here, or this add
                // fails.
                clientAuditEvent.getAuditEventProperties().add(clientAuditEventProperty);
            }
        }
        return clientAuditEvent;
    }

    /**
     * Throws ClassCastException unless objIdent is an AuditEvent. Each property of the given event
     * becomes a new RepoAuditEventPropertyArchive owned by this archived event; the id is left
     * untouched.
     */
    public void copyFromClient(Object objIdent, PersistentObjectResolver resolver) {
        AuditEvent auditEvent = (AuditEvent)objIdent;
        setEventType(auditEvent.getEventType());
        setEventDate(auditEvent.getEventDate());
        setUsername(auditEvent.getUsername());
        setTenantId(auditEvent.getTenantId());
        setResourceUri(auditEvent.getResourceUri());
        setResourceType(auditEvent.getResourceType());
        setRequestType(auditEvent.getRequestType());
        // A new set is built instead of clearing the old one. Example: copying an event with 3
        // properties onto a bean that held 5 leaves exactly 3 archive rows, and any set obtained
        // earlier from getAuditEventProperties is no longer attached.
        Set<AuditEventProperty> archiveProperties = new HashSet<AuditEventProperty>();
        // A source with a null property set gives an empty archive set, not null.
        if (auditEvent.getAuditEventProperties() != null) {
            for (AuditEventProperty auditEventProperty : auditEvent.getAuditEventProperties()) {
                RepoAuditEventPropertyArchive archiveProperty = new RepoAuditEventPropertyArchive();
                archiveProperty.copyFromClient(auditEventProperty, resolver);
                archiveProperty.setAuditEvent(this);
                archiveProperties.add(archiveProperty);
            }
        }
        // Installed only after every property converted, so a failure inside the loop leaves the
        // previous set in place.
        setAuditEventProperties(archiveProperties);
    }
}
