/*
 * Runtime exception raised when a query execution is turned away because the worker is overloaded.
 * It carries an error descriptor built from the QUERY_EXECUTION_REJECTED code and the execution
 * id.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;

public class QueryExecutionRejectedException extends RuntimeException implements ErrorDescriptorHolder<QueryExecutionRejectedException>{

    private ErrorDescriptor errorDescriptor;

    public QueryExecutionRejectedException(String executionId) {
        super("Query execution " +executionId+" was rejected. Worker overloaded.");
        errorDescriptor = QueryExecutionsErrorCode.QUERY_EXECUTION_REJECTED.createDescriptor(executionId);
    }

    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    @Override
    public QueryExecutionRejectedException setErrorDescriptor(ErrorDescriptor descriptor) {
        errorDescriptor = descriptor;
        return this;
    }
}
