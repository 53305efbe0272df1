/*
 * Drops an audit event when any of its "dashboardAction" properties exactly equals a configured
 * activity name. The event's properties are left unchanged. With the default empty list, every
 * event is kept.
 */
package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

//TODO support also one of two
public class RemoveUnnecessaryDashboardActivityAuditEventListener implements AuditEventListener {

    private List<String> activityNamesToSkip = new ArrayList<String>();

    public void setActivityNamesToSkip(List<String> activityNamesToSkip) {
        this.activityNamesToSkip = activityNamesToSkip;
    }

    /**
     * Returns on the first match. Unlike report parameter removal, there is no "name=" prefix
     * match, so "refresh=1" does not match "refresh".
     */
    protected boolean hasUnnecessaryActivity(Set<AuditEventProperty> properties){
        for (Iterator<AuditEventProperty> i = properties.iterator(); i.hasNext();) {
            AuditEventProperty auditEventProperty = i.next();
            if ("dashboardAction".equals(auditEventProperty.getPropertyType())) {
                for (String activityName : activityNamesToSkip) {
                    if (auditEventProperty.getValue().equals(activityName)){
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Negates the check because returning false from onSave means the event is not saved.
     */
    public boolean onSave(AuditEvent auditEvent) {
        Set<AuditEventProperty> properties = auditEvent.getAuditEventProperties();
        return  !hasUnnecessaryActivity(properties);
    }
}
