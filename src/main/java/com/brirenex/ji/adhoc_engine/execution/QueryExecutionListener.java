/*
 * Callbacks for a query execution: start receives the query, data source, cache flag and run
 * options, and the end overloads report either a result or a failure.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.Map;

public interface QueryExecutionListener {
    void start(AppQuery appQuery, Resource dataSource, boolean useCache, Map<String, Object> runOptions);

    void end(AppQueryResult queryResult, Map<String, Object> runOptions);

    void end(Exception exception);
}
