/*
 * Reacts to state changes of cached query data: it tells the current thread's query monitor when
 * fetching starts, records cache details in the audit trail when the data is complete, and turns
 * an error into a thrown JSException or recovery exception. On completion the query text and
 * parameters are read from the cache key and added to ad hoc editing and query executing audit
 * events, unless the event already carries a sqlQuery property.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.CachedData;
import com.brirenex.jasperserver.api.JSAwsDataSourceRecoveryException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.ji.adhoc.service.QueryMonitor;
import com.brirenex.ji.adhoc.service.QueryMonitorHolder;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Listener that is notified when a new domain topic or query is loaded
 * This listener uses the QueryMonitor available in the current thread to notify it of
 * the start of the query.  If logic is added to this class to access resources
 * via threads, the query monitor needs to be moved into some thread local storage
 * and pushed/popped as needed
 */
public class CommonDomainDataStrategyCacheListener implements CachedData.StateListener, Serializable {

    /**
     * Transient, so it is not serialized with the listener and stays null after deserialization
     * until setAuditContext is called again.
     */
    protected transient AuditContext auditContext;


    public boolean stateChanged(
            CachedData cachedData,
            CachedData.State newState) {

        switch (newState) {
            case FetchingResults : {
                QueryMonitor monitor = QueryMonitorHolder.getMonitor();
                if (monitor != null) {
                    monitor.queryStarted(cachedData.getId());
                }
                return false;
            }
                case Complete :
                    addCacheParamsToAudit(cachedData);
                    return true;
                case Error :
                    // The root cause is checked before the exception itself: a SQLException at the
                    // bottom of the chain maps to the ADH_1009 error code, and a recovery
                    // exception is recreated with only its message. getRootCause gives null for an
                    // exception with no cause, which is why a recovery exception without a cause
                    // reaches the third branch.
                    Throwable t = cachedData.getThrowable();
                    if (ExceptionUtils.getRootCause(t) instanceof SQLException)
                        throw new JSException("ADH_1009_SQL_GENERATE_ERROR", t);
                    else if (ExceptionUtils.getRootCause(t) instanceof JSAwsDataSourceRecoveryException)
                        throw new JSAwsDataSourceRecoveryException(ExceptionUtils.getRootCause(t).getMessage());
                    else if (t instanceof JSAwsDataSourceRecoveryException){
                        throw new JSAwsDataSourceRecoveryException(t.getMessage());
                    }
                    else
                        throw new JSException("exception fetching from cache", t);
                default :
                    return false;

            }
        }

        private void addCacheParamsToAudit(final CachedData cds){
            final String[] eventTypes = new String[] {AuditEventType.AD_HOC_EDITING.toString(), AuditEventType.QUERY_EXECUTING.toString()};
            auditContext.doInAuditContext(eventTypes, new AuditContext.AuditContextCallbackWithEvent(){
                public void execute(AuditEvent auditEvent) {
                    for (AuditEventProperty auditEventProperty : auditEvent.getAuditEventProperties()){
                        // don't log a second time if a query was actually performed (only log if we never query)
                        if ("sqlQuery".equals(auditEventProperty.getPropertyType()))
                            return;
                    }

                    // Only a Map cache key is read: its query entry becomes the sqlQuery property
                    // and fromCache is set to true.
                    if ((cds!=null) && (cds.getCacheKey()!=null) && (cds.getCacheKey() instanceof Map )) {
                        auditContext.addPropertyToAuditEvent("fromCache", true, auditEvent);
                        auditContext.addPropertyToAuditEvent("sqlQuery", ((Map) cds.getCacheKey()).get("query") , auditEvent);
                        Map cacheParams = (Map) ((Map) cds.getCacheKey()).get("params");
                        if (cacheParams!=null){
                            for (Object entryObj :cacheParams.entrySet()) {
                                Map.Entry entry = (Map.Entry) entryObj;
                                // String.valueOf turns null keys or values into the text null; a
                                // parameter country with value US is logged as reportParam
                                // country=US.
                                String paramName = String.valueOf(entry.getKey());
                                String paramValue = String.valueOf(entry.getValue());
                                auditContext.addPropertyToAuditEvent("reportParam", paramName + "=" + paramValue, auditEvent);
                            }
                        }
                    }
                }
            });
    }
    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

}
