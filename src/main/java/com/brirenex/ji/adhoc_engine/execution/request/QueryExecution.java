/*
 * Base for executions that carry an AppQuery. The query must be present and is validated itself
 * through @Valid. The data source is required and checked against the query data source types.
 * Subclasses add paging limits by overriding getParams.
 */
package com.brirenex.ji.adhoc_engine.execution.request;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.ji.adhoc_engine.execution.request.validation.CheckIfDataSourceIsSupported;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public abstract class QueryExecution extends AbstractExecution<QueryExecution> {
    private AppQuery appQuery;

    @Valid
    @NotNull
    public AppQuery getAppQuery() {
        return appQuery;
    }

    /**
     * Returns QueryExecution rather than the subclass, since T is fixed to QueryExecution here.
     */
    public QueryExecution setAppQuery(AppQuery appQuery) {
        this.appQuery = appQuery;
        return this;
    }

    @Override
    @NotNull
    @CheckIfDataSourceIsSupported(payload = CheckIfDataSourceIsSupported.QueryTypes.class)
    public ResourceReference getDataSource() {
        return super.getDataSource();
    }
}
