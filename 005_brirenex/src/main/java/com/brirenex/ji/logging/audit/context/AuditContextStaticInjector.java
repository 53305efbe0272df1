/*
 * After Spring sets its properties, this class passes the configured AuditContext to the static
 * setAuditContext(AuditContext) method of each listed class, such as AuditContextStaticProvider.
 */
package com.brirenex.ji.logging.audit.context;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;

/**
 * Injects auditContext bean to all listed classes through a static setter
 * Syntax for the setter:
 * public static void setAuditContext(AuditContext auditContext)
 */
public class AuditContextStaticInjector implements InitializingBean {
    private static final String SETTER_METHOD_NAME = "setAuditContext";

    private AuditContext auditContext;
    private List<String> auditContextAwareClasses;

    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

    public void setAuditContextAwareClasses(List<String> auditContextAwareClasses) {
        this.auditContextAwareClasses = auditContextAwareClasses;
    }
    @Override
    public void afterPropertiesSet() throws Exception {
        if (auditContextAwareClasses == null || auditContextAwareClasses.isEmpty()) {
            return;
        }

        for (String auditContextAwareClassName : auditContextAwareClasses) {
            // A listed class that cannot be loaded, lacks a public setAuditContext(AuditContext)
            // or throws from it raises an exception that fails bean initialisation. The method
            // must be static, because it is invoked with a null target.
            Class auditContextAwareClass = Class.forName(auditContextAwareClassName);
            Method method = auditContextAwareClass.getMethod(SETTER_METHOD_NAME, AuditContext.class);
            method.invoke(null, auditContext);
        }
    }

}
