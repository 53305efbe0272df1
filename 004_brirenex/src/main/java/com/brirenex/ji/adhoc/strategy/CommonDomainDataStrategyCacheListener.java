/*
 * Reacts to lifecycle changes of a CachedData fetch: when fetching starts it tells the current
 * QueryMonitor, when the fetch completes it records the cached query and its parameters in the ad
 * hoc audit event, and when the fetch fails it raises a JSException or
 * JSAwsDataSourceRecoveryException. stateChanged returns true only for Complete; every other state
 * that does not throw returns false. The audit context is set at construction and can be replaced
 * later through setAuditContext.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.CachedData;
import com.brirenex.jasperserver.api.JSAwsDataSourceRecoveryException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.ji.adhoc.service.QueryMonitor;
import com.brirenex.ji.adhoc.service.QueryMonitorHolder;

import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

public class CommonDomainDataStrategyCacheListener implements CachedData.StateListener {

    /**
     * Used only when a fetch completes; it must be non-null by then, or addCacheParamsToAudit
     * throws NullPointerException.
     */
    protected AuditContext auditContext;

    /**
     * Constructs a new listener with the given audit context
     * @param auditContext context to use for handling audit events
     */
    public CommonDomainDataStrategyCacheListener(AuditContext auditContext) {
        setAuditContext(auditContext);
    }

    public boolean stateChanged(CachedData cachedData, CachedData.State newState) {
        switch (newState) {
            case FetchingResults:
                // start query monitoring here
                QueryMonitor monitor = QueryMonitorHolder.getMonitor();
                // With no monitor available for the current context, the fetch goes on without
                // query monitoring.
                if (monitor != null) {
                    monitor.queryStarted(cachedData.getId());
                }
                break;
            case Complete:
                addCacheParamsToAudit(cachedData);
                // notify the issuer
                return true;
            // The checks run in order: a SQLException root cause wins first, then a
            // recovery-exception root cause, then t being a recovery exception itself; for example
            // a bare JSAwsDataSourceRecoveryException with no cause has no root cause, so only the
            // third branch catches it.
            case Error:
                Throwable t = cachedData.getThrowable();
                if (ExceptionUtils.getRootCause(t) instanceof SQLException) {
                    throw new JSException("ADH_1009_SQL_GENERATE_ERROR", t);
                } else if (ExceptionUtils.getRootCause(t) instanceof JSAwsDataSourceRecoveryException) {
                    throw new JSAwsDataSourceRecoveryException(ExceptionUtils.getRootCause(t).getMessage());
                } else if (t instanceof JSAwsDataSourceRecoveryException) {
                    throw new JSAwsDataSourceRecoveryException(t.getMessage());
                }

                // Any other failure, such as one with no cause at all, is wrapped with its
                // original throwable kept as the cause.
                throw new JSException("exception fetching from cache", t);
            default:
                return false;
        }
        return false;
    }

    private void addCacheParamsToAudit(final CachedData cds) {
        auditContext.doInAuditContext("adHocEditing", new AuditContext.AuditContextCallbackWithEvent() {
            @Override
            public void execute(AuditEvent auditEvent) {
                // If the event already has a sqlQuery property it is left as it is, so repeated
                // completions do not add a second query and duplicate parameter entries.
                for (AuditEventProperty auditEventProperty: auditEvent.getAuditEventProperties()) {
                    if ("sqlQuery".equals(auditEventProperty.getPropertyType())) {
                        return;
                    }
                }
                // Audit details are added only when the cache key is a Map; its "query" entry
                // becomes sqlQuery, and a missing entry adds a null value.
                if (cds != null && cds.getCacheKey() != null && cds.getCacheKey() instanceof Map) {
                    auditContext.addPropertyToAuditEvent("fromCache", true, auditEvent);
                    auditContext.addPropertyToAuditEvent("sqlQuery", ((Map)cds.getCacheKey()).get("query"), auditEvent);
                    Map<String, Object> cacheParams = (Map<String, Object>) ((Map<String, Object>)cds.getCacheKey()).get("params");
                    if (cacheParams != null) {
                        for (Object entryObj: cacheParams.entrySet()) {
                            Map.Entry entry = (Map.Entry) entryObj;
                            // String.valueOf turns null keys or values into "null"; a params map
                            // of {p1=5, p2=null} adds the reportParam values "p1=5" and "p2=null".
                            String paramName = String.valueOf(entry.getKey());
                            String paramValue = String.valueOf(entry.getValue());
                            auditContext.addPropertyToAuditEvent("reportParam", paramName + "=" + paramValue, auditEvent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Set the audit context
     * @param auditContext context to use
     */
    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }
}
