/*
 * Replaces a null resource type on an audit event with an empty string, and always returns true.
 */
package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

public class HandleResourceTypeNullsAuditEventListener implements AuditEventListener {

    public boolean onSave(AuditEvent auditEvent) {
        if(auditEvent.getResourceType()==null)
            auditEvent.setResourceType("");
        return true;
    }

}
