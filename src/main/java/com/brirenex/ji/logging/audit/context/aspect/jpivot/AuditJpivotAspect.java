/*
 * Audits jpivot OLAP activity by weaving around three jpivot model methods. Setting a non-empty
 * MDX query or drill-through SQL string first records it as a property on an OLAP_VIEW audit event
 * through the shared static audit context, then lets the original setter run. The schema-reader
 * getter is intercepted only to change what it returns. Each setter advice runs the audit step
 * before proceed(), so the event is recorded even if the original method then throws.
 */
package com.brirenex.ji.logging.audit.context.aspect.jpivot;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.ji.logging.audit.context.AuditContextStaticProvider;

import mondrian.olap.SchemaReader;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class AuditJpivotAspect {

    @Pointcut("within(com.teldemex.jpivot.mondrian.MondrianModel) && " +
            "execution(protected void com.teldemex.jpivot.mondrian.MondrianModel.setCurrentMdx(String))")
    public void mondrianModelSetCurrentMdxPointCut() {}

    @Around("mondrianModelSetCurrentMdxPointCut()")
    public void setCurrentMdxAround(final ProceedingJoinPoint aThisJoinPoint) throws Throwable {
        // The pointcut matches a one-argument setCurrentMdx(String), so argument 0 is the MDX
        // string being set.
        String url = (String) aThisJoinPoint.getArgs()[0];
        // Null or empty strings skip auditing, but the original method is still called below.
        if (url != null && !"".equals(url)){
            // The anonymous callback needs a final variable to capture, and url is not final.
            final String mdxQuery = url;
            // This overload is given the event type and passes the resulting event into the
            // callback, which only attaches the query text.
            AuditContextStaticProvider.getAuditContext().doInAuditContext(
                    AuditEventType.OLAP_VIEW.toString(),
                    new AuditContext.AuditContextCallbackWithEvent(){
                        public void execute(AuditEvent auditEvent) {
                            AuditContextStaticProvider.getAuditContext().addPropertyToAuditEvent(
                                    "mdxQuery", mdxQuery, auditEvent);
                        }
                    });
        }
        // Proceeding unconditionally keeps the model's own behaviour unchanged, whether or not an
        // event was recorded.
        aThisJoinPoint.proceed();
    }

    @Pointcut("within(com.teldemex.jpivot.mondrian.MondrianDrillThroughTableModel) && " +
            "execution(public void com.teldemex.jpivot.mondrian.MondrianDrillThroughTableModel.setSql(String))")
    public void drillThroughTableModelTransformationPointCut() {}

    @Around("drillThroughTableModelTransformationPointCut()")
    public void setSqlAround(ProceedingJoinPoint aThisJoinPoint) throws Throwable {
        final String drillThroughSqlQuery = (String) aThisJoinPoint.getArgs()[0];
        if (drillThroughSqlQuery != null && !"".equals(drillThroughSqlQuery)){
            // Unlike the MDX advice, this overload's callback gets no event, so it creates its own
            // OLAP_VIEW event before adding the SQL.
            AuditContextStaticProvider.getAuditContext().doInAuditContext(
                    new AuditContext.AuditContextCallback(){
                        public void execute() {
                            AuditEvent auditEvent =
                                    AuditContextStaticProvider.getAuditContext()
                                            .createAuditEvent(
                                                    AuditEventType.OLAP_VIEW.toString());
                            AuditContextStaticProvider.getAuditContext().addPropertyToAuditEvent(
                                    "drillThroughSqlQuery", drillThroughSqlQuery, auditEvent);
                        }
                    });
        }
        aThisJoinPoint.proceed();
    }

    @Pointcut("within(com.teldemex.jpivot.mondrian.MondrianModel) && " +
            "execution(public mondrian.olap.SchemaReader com.teldemex.jpivot.mondrian.MondrianModel.getSchemaReader())")
    public void getSchemaReaderPointCut() {}

    /**
     * Returns the schema reader wrapped with a locus.
     */
    @Around("getSchemaReaderPointCut()")
    public mondrian.olap.SchemaReader getSchemaReaderAround(ProceedingJoinPoint aThisJoinPoint) throws Throwable {
        // The original getter runs first, and its result is replaced by the withLocus() form,
        // which is what callers of getSchemaReader() receive.
        SchemaReader schemaReader = (mondrian.olap.SchemaReader)aThisJoinPoint.proceed();
        return schemaReader.withLocus();
    }


}
