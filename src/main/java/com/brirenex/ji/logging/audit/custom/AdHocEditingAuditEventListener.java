/*
 * Clears an audit event's resource URI when its external form starts with /temp/, and always
 * returns true.
 */
package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

public class AdHocEditingAuditEventListener implements AuditEventListener {

    /**
     * Returns the URI unchanged here, so the /temp/ check runs on the stored URI unless a subclass
     * overrides this mapping.
     */
    protected String getExternalUri(String internalUri){
        return internalUri;
    }

    public boolean onSave(AuditEvent auditEvent) {
        if(auditEvent.getResourceUri()!=null)
            if(getExternalUri(auditEvent.getResourceUri()).startsWith("/temp/"))
                auditEvent.setResourceUri(null);
        return true;
    }

}
