/*
 * Removes "reportParam" properties that name a configured parameter from each audit event,
 * changing its property set in place. The event is then always allowed to be saved. A property
 * matches on either the bare name or a "name=" prefix.
 */
package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Listener of report audit events, removes configured report parameters
 */
public class RemoveReportParamsAuditEventListener implements AuditEventListener {

    /**
     * Starts empty, so unless the setter is called, no property is removed.
     */
    private List<String> reportParamsToSkip = new ArrayList<String>();

    public void setReportParamsToSkip(List<String> reportParamsToSkip) {
        this.reportParamsToSkip = reportParamsToSkip;
    }

    protected void removeUnnecessaryReportParams(Set<AuditEventProperty> properties){
        // Removal goes through the iterator so the set can shrink while it is being walked. The
        // break stops checking further names once the property is gone.
        for (Iterator<AuditEventProperty> i = properties.iterator(); i.hasNext();) {
            AuditEventProperty auditEventProperty = i.next();
            if ("reportParam".equals(auditEventProperty.getPropertyType())){
                for (String reportParam : reportParamsToSkip) {
                    // Example: with "userId" configured, "userId" and "userId=42" are removed,
                    // while "userIdx=1" stays.
                    if (auditEventProperty.getValue().equals(reportParam) ||
                            auditEventProperty.getValue().startsWith(reportParam+"=")){
                        i.remove();
                        break;
                    }
                }
            }
        }
    }

    public boolean onSave(AuditEvent auditEvent) {
        Set<AuditEventProperty> properties = auditEvent.getAuditEventProperties();
        removeUnnecessaryReportParams(properties);

        return true;
    }
}
