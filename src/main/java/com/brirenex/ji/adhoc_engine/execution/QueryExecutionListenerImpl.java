/*
 * Records one query run as an audit event through AuditContext. start opens a QUERY_EXECUTING
 * event holding the start time, the data source, the query and its type. One of the two end
 * methods later adds either the elapsed time or the exception, then closes that event. start keeps
 * the start time and the provided-query flag in fields, so it must run before either end call on
 * the same instance. Caller properties are copied onto the event at start and again at a
 * successful end.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation for {@link QueryExecutionListener} interface.
 * Reports query execution times (including exceptions during query execution) to AuditContext.
 * @see QueryExecutionListener
 */
public class QueryExecutionListenerImpl implements QueryExecutionListener {

    private AuditContext auditContext;
    /**
     * Set by start in epoch milliseconds and subtracted from the clock at end to give
     * queryExecutionTime; for example, a start at 1000 and an end at 1450 records 450.
     */
    private long startTime;
    /**
     * Also set by start; handleProperties reads it to decide whether a dataSource entry from the
     * caller's map is kept.
     */
    private boolean providedQuery = false;

    public QueryExecutionListenerImpl(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

    /**
     * @see QueryExecutionListener#start(AppQuery, Resource, boolean, Map)
     */
    @Override
    public void start(final AppQuery query, final Resource dataSource, boolean providedQuery, final Map<String, Object> properties) {
        // Fill the data
        this.startTime = System.currentTimeMillis();
        this.providedQuery = providedQuery;
        final String dataSourceURI = dataSource.getURIString();
        auditContext.doInAuditContext(
                new AuditContext.AuditContextCallback() {
                    public void execute() {
                        final AuditEvent auditEvent = auditContext.createAuditEvent(AuditEventType.QUERY_EXECUTING.toString());
                        auditContext.addPropertyToAuditEvent("queryExecutionStartTime", new Date(startTime), auditEvent);
                        // A provided query is audited against the data source as the event's
                        // resource URI and resource type; any other query only stores the URI as a
                        // dataSource property.
                        if (providedQuery) {
                            auditEvent.setResourceUri(dataSourceURI);
                            auditContext.setResourceTypeToAuditEvent(dataSource.getResourceType(), auditEvent);
                        } else {
                            auditContext.addPropertyToAuditEvent("dataSource", dataSourceURI, auditEvent);
                        }
                        auditContext.addPropertyToAuditEvent("appQuery", query, auditEvent);
                        // getQueryType throws IllegalStateException inside this callback for a
                        // query that is neither provided nor one of the two supported types.
                        auditContext.addPropertyToAuditEvent("queryType", getQueryType(query, providedQuery), auditEvent);
                        handleProperties(auditEvent, properties);
                    }
                }
        );
    }

    /**
     * @see QueryExecutionListener#end(AppQueryResult, Map)
     */
    @Override
    public void end(final AppQueryResult resultPager, final Map<String, Object> properties) {
        // Fill the data
        auditContext.doInAuditContext(
                AuditEventType.QUERY_EXECUTING.toString(),
                new AuditContext.AuditContextCallbackWithEvent(){
                    public void execute(AuditEvent auditEvent) {
                        // Elapsed milliseconds since start, so start must already have run on this
                        // instance.
                        auditContext.addPropertyToAuditEvent("queryExecutionTime", System.currentTimeMillis() - startTime, auditEvent);
                        handleProperties(auditEvent, properties);
                        // Properties are added before this call, which ends the event begun in
                        // start.
                        auditContext.closeAuditEvent(auditEvent);
                    }
                }
        );
    }

    /**
     * @see QueryExecutionListener#end(Exception)
     */
    @Override
    public void end(final Exception e) {
        auditContext.doInAuditContext(
                AuditEventType.QUERY_EXECUTING.toString(),
                new AuditContext.AuditContextCallbackWithEvent(){
                    public void execute(AuditEvent auditEvent) {
                        // On the failure path the exception itself is recorded instead of an
                        // elapsed time, and caller properties are not added.
                        auditContext.addPropertyToAuditEvent("exception", e, auditEvent);
                        auditContext.closeAuditEvent(auditEvent);
                    }
                }
        );
    }

    /**
     * Copies each caller property onto the event, doing nothing for a null map and skipping blank
     * keys.
     */
    private void handleProperties(AuditEvent auditEvent, Map<String, Object> properties) {
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String propertyName = entry.getKey();
                Object propertyValue = entry.getValue();
                // For a non-provided query, start has already stored the data source URI under
                // dataSource, so a map entry with that key is dropped rather than overwriting it.
                if ("dataSource".equals(propertyName) && !providedQuery) {
                    continue;
                }
                if (StringUtils.isNotBlank(propertyName))
                    auditContext.addPropertyToAuditEvent(propertyName, propertyValue, auditEvent);
            }
        }
    }

    /**
     * The providedQuery label wins whatever the query's own type; otherwise only MULTI_LEVEL_QUERY
     * and MULTI_AXIS_QUERY map to a label, and any other type throws.
     */
    private String getQueryType(AppQuery query, boolean providedQuery) {
        if(providedQuery) {
            return "providedQuery";
        }
        if(query.getType() == AppQuery.QueryType.MULTI_LEVEL_QUERY){
            return "multiLevelQuery";
        } else if(query.getType() == AppQuery.QueryType.MULTI_AXIS_QUERY){
            return "multiAxisQuery";
        } else {
            throw new IllegalStateException("unsupported query type: " + query.getType());
        }
    }
}
