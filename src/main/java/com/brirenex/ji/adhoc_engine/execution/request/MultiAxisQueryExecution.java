/*
 * Runs a multi-axis query: PagingParams limits paging to two axes, and getAppQuery casts the
 * stored query to AppMultiAxisQuery.
 */
package com.brirenex.ji.adhoc_engine.execution.request;

import com.brirenex.ji.adhoc_engine.execution.request.validation.PagingParams;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;

public class MultiAxisQueryExecution extends QueryExecution {

    @Override
    @PagingParams(maxAxisCount = 2)
    public QueryParams getParams() {
        return super.getParams();
    }

    @Override
    public AppMultiAxisQuery getAppQuery() {
        return (AppMultiAxisQuery) super.getAppQuery();
    }
}
