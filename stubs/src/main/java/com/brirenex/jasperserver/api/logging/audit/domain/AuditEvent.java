/*
 * Stand-in for com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.audit.domain;

import com.brirenex.jasperserver.api.logging.context.LoggableEvent;

import java.util.Date;
import java.util.Set;

public interface AuditEvent extends LoggableEvent {

    String getEventType();

    void setEventType(String eventType);

    Date getEventDate();

    void setEventDate(Date eventDate);

    String getUsername();

    void setUsername(String username);

    String getTenantId();

    void setTenantId(String tenantId);

    String getResourceUri();

    void setResourceUri(String resourceUri);

    String getResourceType();

    void setResourceType(String resourceType);

    String getRequestType();

    void setRequestType(String requestType);

    Set<AuditEventProperty> getAuditEventProperties();
}
