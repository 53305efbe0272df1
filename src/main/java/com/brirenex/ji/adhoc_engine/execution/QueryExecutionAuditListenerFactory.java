/*
 * Spring service that returns a new QueryExecutionListenerImpl on each call, built with the
 * injected audit context; DATA_SOURCE is a public constant key.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@SuppressWarnings("UnusedDeclaration")
@Service(value = "appQueryExecutionAuditListenerFactory")
public class QueryExecutionAuditListenerFactory {

    public static final String DATA_SOURCE = "dataSource";


    @Resource(name = "${bean.auditContext}")
    protected AuditContext auditContext;

    /**
     * Each call builds a fresh listener, so executions do not share listener state.
     */
    public QueryExecutionListener createListener() {
        return new QueryExecutionListenerImpl(auditContext);
    }


}
