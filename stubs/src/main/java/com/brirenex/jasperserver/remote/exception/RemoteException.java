/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.RemoteException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class RemoteException extends ErrorDescriptorException {

    public RemoteException() {
        super();
    }

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(ErrorDescriptor errorDescriptor) {
        super(errorDescriptor);
    }

    public RemoteException(Throwable cause) {
        super(cause == null ? null : cause.getMessage());
        initCause(cause);
    }

    protected static ErrorDescriptor descriptor(String errorCode, String message, String... parameters) {
        return new ErrorDescriptor().setErrorCode(errorCode).setMessage(message).setParameters(parameters);
    }
}
