/*
 * Runtime exception for an unknown query execution id that also carries an ErrorDescriptor, so
 * callers can report a structured error alongside the message text.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;

/**
 * Thrown to indicate that query execution is not found.
 */
public class QueryExecutionNotFoundException extends RuntimeException implements ErrorDescriptorHolder<QueryExecutionNotFoundException> {

    private ErrorDescriptor errorDescriptor;

    public QueryExecutionNotFoundException(String executionId){
        super("Query execution " + executionId + " not found");
        // The id appears both in the message text and, as the single argument, in the
        // QUERY_EXECUTION_NOT_FOUND descriptor.
        this.errorDescriptor = QueryExecutionsErrorCode.QUERY_EXECUTION_NOT_FOUND.createDescriptor(executionId);
    }

    @Override
    public ErrorDescriptor getErrorDescriptor() {
        return this.errorDescriptor;
    }

    @Override
    public QueryExecutionNotFoundException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        // Replaces the descriptor built by the constructor and returns this exception so the call
        // can be chained into a throw.
        this.errorDescriptor = errorDescriptor;
        return this;
    }
}
