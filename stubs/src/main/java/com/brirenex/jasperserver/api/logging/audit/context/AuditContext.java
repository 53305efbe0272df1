/*
 * Stand-in for com.brirenex.jasperserver.api.logging.audit.context.AuditContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.audit.context;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

import java.util.List;

public interface AuditContext {

    interface AuditContextCallback {
        void execute() throws Exception;
    }

    interface AuditContextCallbackWithEvent {
        void execute(AuditEvent auditEvent);
    }

    AuditEvent getOpenedAuditEvent(String auditEventTypeName);

    List<AuditEvent> getOpenedAuditEvents();

    void closeAuditEvent(AuditEvent auditEvent);

    AuditEvent createAuditEvent(String auditEventTypeName);

    void addPropertyToAuditEvent(String propertyTypeName, Object param, AuditEvent auditEvent);

    void setResourceTypeToAuditEvent(String resourceType, AuditEvent auditEvent);

    void doInAuditContext(AuditContextCallback auditCallback);

    void doInAuditContext(String auditEventType, AuditContextCallbackWithEvent auditCallback);

    void doInAuditContext(String[] auditEventTypes, AuditContextCallbackWithEvent auditCallback);
}
