/*
 * Unchecked exception for an unusable query data source. ProvidedQueryGenerator.getAdhocDataView
 * throws it when loading a view fails with an exception it does not rethrow. It holds a descriptor
 * built from the QUERY_DATASOURCE_INVALID code for the URI.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;

public class QueryExecutionDatasourceInvalidException extends RuntimeException implements ErrorDescriptorHolder<QueryExecutionDatasourceInvalidException> {

    private ErrorDescriptor errorDescriptor;

    public QueryExecutionDatasourceInvalidException(String datasourceUri) {

        super("Query datasource " + datasourceUri + " is invalid");

        this.errorDescriptor = QueryExecutionsErrorCode.QUERY_DATASOURCE_INVALID.createDescriptor(datasourceUri);
    }

    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    @Override
    public QueryExecutionDatasourceInvalidException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        this.errorDescriptor = errorDescriptor;
        return this;
    }
}
