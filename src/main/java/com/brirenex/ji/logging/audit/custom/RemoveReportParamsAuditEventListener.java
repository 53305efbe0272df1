/*
 * Removes, in place, each reportParam property whose value names a configured parameter from an
 * audit event's property set, then returns true.
 */
package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RemoveReportParamsAuditEventListener implements AuditEventListener {

    /**
     * Empty by default, so no property is removed until the setter supplies names.
     */
    private List<String> reportParamsToSkip = new ArrayList<String>();

    public void setReportParamsToSkip(List<String> reportParamsToSkip) {
        this.reportParamsToSkip = reportParamsToSkip;
    }

    protected void removeUnnecessaryReportParams(Set<AuditEventProperty> properties){
        Iterator<AuditEventProperty> i= properties.iterator();
        while (i.hasNext()){
            AuditEventProperty auditEventProperty = i.next();
            if ("reportParam".equals(auditEventProperty.getPropertyType())){
                for (String reportParam: reportParamsToSkip){
                    // With the skip name "id", the values "id" and "id=5" match, while "idx=5"
                    // does not, because the prefix must include the '='.
                    if (auditEventProperty.getValue().equals(reportParam) ||
                            auditEventProperty.getValue().startsWith(reportParam+"=")){
                        // Removing through the iterator lets the set change during iteration; the
                        // break stops checking further names once the element is gone.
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
