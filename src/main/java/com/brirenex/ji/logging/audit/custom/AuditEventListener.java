package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

/**
 * Listener of certain audit events
 */
public interface AuditEventListener {

    /**
     * TODO Decide how to use return value - listeners will adjust event anyway
     * To perform action on certain event
     * @param auditEvent Audit event to be modified/processed
     * @return Weither the auditEvent can be saved (is not redundamt, skippable)
     */
    public boolean onSave(AuditEvent auditEvent);

}
