/*
 * Records ad hoc editing in the audit log through an AuditContext. createAuditEvent creates an
 * event of type "adHocEditing" that holds the execution start time. The other methods pass the
 * same type name to doInAuditContext and add to the event the callback receives: resource URI and
 * type, data source, arbitrary properties, or timing figures.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import java.util.Date;

public class AuditUtils {

    /**
     * Returns the startTime it was given, unchanged, after recording it as the event's execution
     * start date.
     */
    public static long createAuditEvent(final AuditContext auditContext, final long startTime) {

        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() {
                AuditEvent auditEvent = auditContext.createAuditEvent("adHocEditing");
                auditContext.addPropertyToAuditEvent("reportExecutionStartTime", new Date(startTime), auditEvent);
            }
        });
        return startTime;
    }

    public static void setReportUnitParamsToAuditEvent(final AuditContext auditContext, final String reportUri,
                                                       final ReportUnit reportUnit) {
        auditContext.doInAuditContext("adHocEditing", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditEvent.setResourceUri(reportUri);
                // With a null reportUnit, only the resource URI is set. The data source URI is
                // added only when the unit has a data source.
                if (reportUnit != null) {
                    auditContext.setResourceTypeToAuditEvent(reportUnit.getResourceType(), auditEvent);
                    if (reportUnit.getDataSource() != null) {
                        auditContext.addPropertyToAuditEvent("dataSource", reportUnit.getDataSource().getTargetURI(),
                                auditEvent);
                    }
                }
            }
        });
    }

    public static void addPropertyToAuditEvent(final AuditContext auditContext, final String propertyName, final Object param) {
        auditContext.doInAuditContext("adHocEditing", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.addPropertyToAuditEvent(propertyName, param, auditEvent);
            }
        });
    }

    public static void addTimeParamsToAuditEvent(final AuditContext auditContext, final long startTime,
                                                 final long reportRenderingStartTime, final long reportRenderingTime) {
        auditContext.doInAuditContext("adHocEditing", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                // Elapsed time is measured when the callback runs. For example, a startTime of
                // 1000 and a current time of 4500 record 3500 ms. The rendering duration is stored
                // exactly as passed.
                auditContext.addPropertyToAuditEvent("reportExecutionTime", System.currentTimeMillis() - startTime,
                        auditEvent);
                auditContext.addPropertyToAuditEvent("reportRenderingStartTime", new Date(reportRenderingStartTime),
                        auditEvent);
                auditContext.addPropertyToAuditEvent("reportRenderingTime", reportRenderingTime, auditEvent);
            }
        });
    }

}
