/*
 * Stand-in for com.brirenex.jasperserver.api.logging.audit.context.impl.DummyAuditContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.audit.context.impl;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

import java.util.Collections;
import java.util.List;

/**
 * An audit context that audits nothing: no event is created, callbacks are not run.
 */
public class DummyAuditContext implements AuditContext {

    public AuditEvent getOpenedAuditEvent(String auditEventTypeName) {
        return null;
    }

    public List<AuditEvent> getOpenedAuditEvents() {
        return Collections.emptyList();
    }

    public void closeAuditEvent(AuditEvent auditEvent) {
    }

    public AuditEvent createAuditEvent(String auditEventTypeName) {
        return null;
    }

    public void addPropertyToAuditEvent(String propertyTypeName, Object param, AuditEvent auditEvent) {
    }

    public void setResourceTypeToAuditEvent(String resourceType, AuditEvent auditEvent) {
    }

    public void doInAuditContext(AuditContextCallback auditCallback) {
    }

    public void doInAuditContext(String auditEventType, AuditContextCallbackWithEvent auditCallback) {
    }

    public void doInAuditContext(String[] auditEventTypes, AuditContextCallbackWithEvent auditCallback) {
    }
}
