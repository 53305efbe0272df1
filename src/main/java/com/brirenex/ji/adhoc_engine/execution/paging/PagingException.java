/*
 * An unchecked exception that carries an ErrorDescriptor. Its message is taken from the descriptor
 * given at construction. setErrorDescriptor replaces the descriptor later without changing that
 * message, and returns the exception so calls can be chained.
 */
package com.brirenex.ji.adhoc_engine.execution.paging;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class PagingException extends RuntimeException implements ErrorDescriptorHolder<PagingException> {

    private ErrorDescriptor errorDescriptor;

    public PagingException(ErrorDescriptor errorDescriptor){
        super(errorDescriptor.getMessage());
        this.errorDescriptor = errorDescriptor;
    }

    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    @Override
    public PagingException setErrorDescriptor(ErrorDescriptor errorDescriptor){
        this.errorDescriptor = errorDescriptor;
        return this;
    }
}
