/*
 * Runs a multilevel query whose paging params PagingParams limits to a single axis.
 */
package com.brirenex.ji.adhoc_engine.execution.request;

import com.brirenex.ji.adhoc_engine.execution.request.validation.PagingParams;

public class MultilevelQueryExecution extends QueryExecution {
    @Override
    @PagingParams(maxAxisCount = 1)
    public QueryParams getParams() {
        return super.getParams();
    }
}
