/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.IllegalParameterValueException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class IllegalParameterValueException extends RemoteException {
    private static final String ERROR_CODE = "illegal.parameter.value.error";

    public IllegalParameterValueException(String parameterName, String parameterValue) {
        super(descriptor(ERROR_CODE, "The value of the parameter " + parameterName + " is invalid: " + parameterValue,
                parameterName, parameterValue));
    }

    public IllegalParameterValueException(String parameterName, String parameterValue, Throwable cause) {
        this(parameterName, parameterValue);
        initCause(cause);
    }

    public IllegalParameterValueException(String message, String... parameters) {
        super(descriptor(ERROR_CODE, message, parameters));
    }

    public IllegalParameterValueException(ErrorDescriptor errorDescriptor) {
        super(errorDescriptor);
    }
}
