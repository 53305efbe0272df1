/*
 * Stand-in for the host server's client audit event (com.brirenex.jasperserver.api.logging.audit.domain),
 * the object the audit context creates and the logging context carries until it is flushed.
 */
package com.brirenex.jasperserver.api.logging.audit.domain.client;

import com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class AuditEventImpl implements AuditEvent, CloseableEvent, Serializable {

    private String eventType;
    private Date eventDate;
    private String username;
    private String tenantId;
    private String resourceUri;
    private String resourceType;
    private String requestType;
    private Set<AuditEventProperty> auditEventProperties = new LinkedHashSet<AuditEventProperty>();
    private boolean closed;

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

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
