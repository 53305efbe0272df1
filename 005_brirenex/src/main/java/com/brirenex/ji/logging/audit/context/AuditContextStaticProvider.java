/*
 * Holds one process-wide AuditContext in a static field, which AuditContextStaticInjector fills
 * through setAuditContext; getAuditContext returns null until that happens.
 */
package com.brirenex.ji.logging.audit.context;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;

/**
 * Should not be used in Spring beans
 *
 * @see com.brirenex.ji.logging.audit.context.AuditContextStaticInjector
 */
public class AuditContextStaticProvider {
    private static AuditContext auditContext;

    public static AuditContext getAuditContext() {
        return auditContext;
    }

    public static void
    setAuditContext(AuditContext auditContext) {
        AuditContextStaticProvider.auditContext = auditContext;
    }
}
