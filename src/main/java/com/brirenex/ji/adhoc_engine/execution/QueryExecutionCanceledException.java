/*
 * Unchecked exception for a cancelled query execution. Its message names the execution id, and it
 * holds an error descriptor built from the QUERY_EXECUTION_CANCELLED code for that id.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;

public class QueryExecutionCanceledException extends RuntimeException implements ErrorDescriptorHolder<QueryExecutionCanceledException> {

    private ErrorDescriptor errorDescriptor;

    public QueryExecutionCanceledException(String executionId) {

        super("Query execution " + executionId + " is cancelled");

        this.errorDescriptor = QueryExecutionsErrorCode.QUERY_EXECUTION_CANCELLED.createDescriptor(executionId);
    }

    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    @Override
    public QueryExecutionCanceledException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        this.errorDescriptor = errorDescriptor;
        return this;
    }
}
