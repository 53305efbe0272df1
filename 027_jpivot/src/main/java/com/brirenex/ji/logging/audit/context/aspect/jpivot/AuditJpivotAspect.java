/*
 * Audits OLAP activity by wrapping two methods: the one that sets the current MDX query and the
 * one that sets a drill-through SQL query. Each advice reads the query from the call's first
 * argument. If the query is non-null and non-empty, the advice attaches it to an "olapView" audit
 * event through the shared static audit context, then runs the intercepted method. The MDX advice
 * receives its event in the callback, while the drill-through advice creates its own.
 */
package com.brirenex.ji.logging.audit.context.aspect.jpivot;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.ji.logging.audit.context.AuditContextStaticProvider;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * AOP aspect to intercept olap actions from Jpivot
 */
@Aspect
public class AuditJpivotAspect {

    /**
     * Intercept MDX query execution
     *
     * @param jp join point
     * @throws Throwable
     */
    @Around("(within(com.teldemex.jpivot.mondrian.MondrianModel) && execution(protected void com.teldemex.jpivot.mondrian.MondrianModel.setCurrentMdx(String)))")
    public void aroundSetCurrentMdx(ProceedingJoinPoint jp) throws Throwable {
        // The pointcut matches only setCurrentMdx(String), so argument zero is the query string.
        final String mdxQuery = (String) jp.getArgs()[0];
        // Null or empty queries skip auditing, but the setter still runs below.
        if (mdxQuery != null && !"".equals(mdxQuery)) {
            AuditContextStaticProvider.getAuditContext().doInAuditContext("olapView", new AuditContext.AuditContextCallbackWithEvent(){
                @Override
                public void execute(AuditEvent auditEvent) {
                    AuditContextStaticProvider.getAuditContext().addPropertyToAuditEvent("mdxQuery", mdxQuery, auditEvent);
                }
            });
        }
        
        // Proceeding outside the if means the setter runs whether or not anything was audited.
        jp.proceed();
    }

    /**
     * Intercept drill-through sql query execution
     *
     * @param jp join point
     * @throws Throwable
     */
    @Around("(within(com.teldemex.jpivot.mondrian.MondrianDrillThroughTableModel) && execution(public void com.teldemex.jpivot.mondrian.MondrianDrillThroughTableModel.setSql(String)))")
    public void aroundSetSql(ProceedingJoinPoint jp) throws Throwable {
        final String drillThroughSqlQuery = (String) jp.getArgs()[0];
        if (drillThroughSqlQuery != null && !"".equals(drillThroughSqlQuery)) {
            AuditContextStaticProvider.getAuditContext().doInAuditContext(new AuditContext.AuditContextCallback() {
                @Override
                public void execute() {
                    // The event is created here with type "olapView" before the SQL is attached.
                    AuditEvent auditEvent = AuditContextStaticProvider.getAuditContext().createAuditEvent("olapView");
                    AuditContextStaticProvider.getAuditContext().addPropertyToAuditEvent("drillThroughSqlQuery", drillThroughSqlQuery, auditEvent);
                }
            });
        }
        
        // Runs the original setSql after any audit step.
        jp.proceed();
    }
}
