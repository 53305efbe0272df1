/*
 * Passes one AuditContext bean into the static state of classes that are not beans themselves.
 * Spring calls afterPropertiesSet after both setters have run. For each configured class name, the
 * injector loads the class and reflectively calls its public static setAuditContext(AuditContext)
 * with the held context.
 */
package com.brirenex.ji.logging.audit.context;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;

public class AuditContextStaticInjector implements InitializingBean {

    private static final String SETTER_METHOD_NAME = "setAuditContext";

    private AuditContext auditContext;
    private List<String> auditContextAwareClasses;

    public void setAuditContext(AuditContext auditContext){
        this.auditContext = auditContext;
    }

    public void setAuditContextAwareClasses(List<String> auditContextAwareClasses){
        this.auditContextAwareClasses = auditContextAwareClasses;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // A null or empty list is allowed and means nothing is injected.
        if(auditContextAwareClasses == null || auditContextAwareClasses.isEmpty())
            return ;

        for (String auditContextAwareClassName:auditContextAwareClasses){
            Class auditContextAwareClass = Class.forName(auditContextAwareClassName);
            // An unknown class name or a missing public setter throws here, which fails bean
            // initialisation.
            Method method = auditContextAwareClass.getMethod(SETTER_METHOD_NAME, new Class[]{AuditContext.class});
            // A null target works only because the setter must be static.
            method.invoke(null, new Object[]{auditContext});
        }
    }
}
