/*
 * Stand-in for the host server's persistent audit event (com.brirenex.jasperserver.api.logging.audit.domain),
 * the row AuditServiceImpl saves for a live event; its properties are RepoAuditEventProperty rows.
 */
package com.brirenex.jasperserver.api.logging.audit.domain.hibernate;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.common.domain.impl.IdedObject;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;
import com.brirenex.ji.logging.audit.domain.hibernate.RepoAuditEventProperty;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class RepoAuditEvent implements AuditEvent, IdedObject {

    private long id;
    private String eventType;
    private Date eventDate;
    private String username;
    private String tenantId;
    private String resourceUri;
    private String resourceType;
    private String requestType;
    private Set<AuditEventProperty> auditEventProperties = new HashSet<AuditEventProperty>();

    public long getId() {
        return id;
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

    public Set<AuditEventProperty> getAuditEventProperties() {
        return auditEventProperties;
    }

    public void setAuditEventProperties(Set<AuditEventProperty> auditEventProperties) {
        this.auditEventProperties = auditEventProperties;
    }

    public Object toClient(ResourceFactory clientClassFactory) {
        AuditEvent client = (AuditEvent) clientClassFactory.newObject(clientClassFactory.getImplementationClass(AuditEvent.class));
        client.setEventType(eventType);
        client.setEventDate(eventDate);
        client.setUsername(username);
        client.setTenantId(tenantId);
        client.setResourceUri(resourceUri);
        client.setResourceType(resourceType);
        client.setRequestType(requestType);
        for (AuditEventProperty property : auditEventProperties) {
            AuditEventProperty clientProperty = (AuditEventProperty) ((IdedObject) property).toClient(clientClassFactory);
            clientProperty.setAuditEvent(client);
            client.getAuditEventProperties().add(clientProperty);
        }
        return client;
    }

    public void copyFromClient(Object clientObject, PersistentObjectResolver resolver) {
        AuditEvent client = (AuditEvent) clientObject;
        setEventType(client.getEventType());
        setEventDate(client.getEventDate());
        setUsername(client.getUsername());
        setTenantId(client.getTenantId());
        setResourceUri(client.getResourceUri());
        setResourceType(client.getResourceType());
        setRequestType(client.getRequestType());
        Set<AuditEventProperty> properties = new HashSet<AuditEventProperty>();
        if (client.getAuditEventProperties() != null) {
            for (AuditEventProperty clientProperty : client.getAuditEventProperties()) {
                RepoAuditEventProperty property = new RepoAuditEventProperty();
                property.copyFromClient(clientProperty, resolver);
                property.setAuditEvent(this);
                properties.add(property);
            }
        }
        setAuditEventProperties(properties);
    }
}
