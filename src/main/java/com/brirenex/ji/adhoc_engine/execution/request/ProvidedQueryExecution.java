/*
 * Runs a supplied query instead of an AppQuery. The data source is required and is checked against
 * the provided-query types. Paging params allow up to two axes. The constraints sit on overridden
 * getters, which is where validation reads them.
 */
package com.brirenex.ji.adhoc_engine.execution.request;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.ji.adhoc_engine.execution.request.validation.CheckIfDataSourceIsSupported;
import com.brirenex.ji.adhoc_engine.execution.request.validation.PagingParams;

import javax.validation.constraints.NotNull;

public class ProvidedQueryExecution extends AbstractExecution<ProvidedQueryExecution> {

    @Override
    @NotNull
    @CheckIfDataSourceIsSupported(payload = CheckIfDataSourceIsSupported.ProvidedQueryTypes.class)
    public ResourceReference getDataSource() {
        return super.getDataSource();
    }

    @Override
    @PagingParams(maxAxisCount = 2)
    public QueryParams getParams() {
        return super.getParams();
    }

}
