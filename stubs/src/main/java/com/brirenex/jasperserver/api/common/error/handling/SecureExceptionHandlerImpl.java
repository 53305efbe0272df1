/*
 * Stand-in for the host server's secure exception handler (bean secureExceptionHandler): an unexpected failure as an
 * error descriptor that carries its message and no stack.
 */
package com.brirenex.jasperserver.api.common.error.handling;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class SecureExceptionHandlerImpl implements SecureExceptionHandler {

    @Override
    public ErrorDescriptor handleException(Throwable exception) {
        return new ErrorDescriptor().setErrorCode("unexpected.error").setMessage(exception.getMessage());
    }
}
