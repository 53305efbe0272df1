package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

/**
 * Removes audit events referring to temp ad hoc resource
 * TODO External URI used by some iface, internal in repo
 */
public class AdHocEditingAuditEventListener implements AuditEventListener {

    protected String getExternalUri(String internalUri){
        // TODO implement!!
        return internalUri;
    }

    /**
     * Never drops an event and always returns true. A URI starting with /temp/ is cleared to null,
     * so the event is kept without it.
     */
    public boolean onSave(AuditEvent auditEvent) {
        if (auditEvent.getResourceUri()!=null){
            if (getExternalUri(auditEvent.getResourceUri()).startsWith("/temp/")){
                // setting URI to null to still log this event but without resourceUri that referes to non-existing ad hoc view
                auditEvent.setResourceUri(null);
            }
        }
        return true;
    }
}
