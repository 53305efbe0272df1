/*
 * Holds one AuditContext in a static field for code outside the container, typically filled by
 * AuditContextStaticInjector through setAuditContext.
 */
package com.brirenex.ji.logging.audit.context;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;

public class AuditContextStaticProvider {

    private static AuditContext auditContext;

    /**
     * Returns null until setAuditContext has run.
     */
    public static AuditContext getAuditContext() {
        return auditContext;
    }

    public static void setAuditContext(AuditContext auditContext) {
        AuditContextStaticProvider.auditContext = auditContext;
    }
}
