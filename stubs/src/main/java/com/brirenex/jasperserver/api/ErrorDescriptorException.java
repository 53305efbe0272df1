/*
 * Stand-in for com.brirenex.jasperserver.api.ErrorDescriptorException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

import com.brirenex.jasperserver.api.common.error.handling.SecureExceptionHandler;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class ErrorDescriptorException extends JSException implements ErrorDescriptorHolder<ErrorDescriptorException> {

    private ErrorDescriptor errorDescriptor;

    public ErrorDescriptorException() {
        super((String) null);
    }

    public ErrorDescriptorException(String message) {
        super(message);
    }

    public ErrorDescriptorException(ErrorDescriptor errorDescriptor) {
        super(errorDescriptor == null ? null : errorDescriptor.getMessage());
        this.errorDescriptor = errorDescriptor;
    }

    public ErrorDescriptorException(ErrorDescriptor errorDescriptor, Throwable cause) {
        super(errorDescriptor == null ? null : errorDescriptor.getMessage(), cause);
        this.errorDescriptor = errorDescriptor;
    }

    public ErrorDescriptorException(Exception cause, SecureExceptionHandler exceptionHandler) {
        super(cause.getMessage(), cause);
        this.errorDescriptor = exceptionHandler.handleException(cause);
    }

    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    public ErrorDescriptorException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        this.errorDescriptor = errorDescriptor;
        return this;
    }
}
