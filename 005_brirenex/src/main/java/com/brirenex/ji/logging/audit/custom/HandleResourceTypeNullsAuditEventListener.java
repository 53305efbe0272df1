package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

/**
 * Ensures resource type is getting filled also when resourceUri points to nonexisting resource
 */
public class HandleResourceTypeNullsAuditEventListener implements AuditEventListener {
    /**
     * Only null becomes an empty string; other values stay. Always returns true, so no event is
     * rejected here.
     */
    public boolean onSave(AuditEvent auditEvent) {
        if (auditEvent.getResourceType() == null) {
            auditEvent.setResourceType("");
        }
        return true;    
    }
}
