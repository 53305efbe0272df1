/*
 * Runtime exception for a filter that cannot be processed. It carries an error descriptor built
 * from the filter-is-not-valid code, with the filter expression as its one argument. The
 * descriptor can be replaced later, and the setter returns the exception so calls can be chained.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;

public class FilterProcessingException extends RuntimeException implements ErrorDescriptorHolder<FilterProcessingException> {
    private ErrorDescriptor errorDescriptor;

    public FilterProcessingException(String message, String filterExpression, Throwable cause) {
        super(message, cause);
        errorDescriptor = QueryExecutionsErrorCode.QUERY_FILTER_IS_NOT_VALID.createDescriptor(new Object[]{filterExpression});
    }

    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    @Override
    public FilterProcessingException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        this.errorDescriptor = errorDescriptor;
        return this;
    }
}
