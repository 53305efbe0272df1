/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class MandatoryParameterNotFoundException extends RemoteException {
    private static final String ERROR_CODE = "mandatory.parameter.error";

    public MandatoryParameterNotFoundException(String parameterName) {
        super(descriptor(ERROR_CODE, "The mandatory parameter " + parameterName + " is missing", parameterName));
    }

    public MandatoryParameterNotFoundException(String message, String... parameters) {
        super(descriptor(ERROR_CODE, message, parameters));
    }

    public MandatoryParameterNotFoundException(ErrorDescriptor errorDescriptor) {
        super(errorDescriptor);
    }
}
