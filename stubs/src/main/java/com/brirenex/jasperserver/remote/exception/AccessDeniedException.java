/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.AccessDeniedException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class AccessDeniedException extends RemoteException {
    private static final String ERROR_CODE = "access.denied";

    public AccessDeniedException(String uri) {
        super(descriptor(ERROR_CODE, "Access denied to " + uri, uri));
    }

    public AccessDeniedException(String message, String... parameters) {
        super(descriptor(ERROR_CODE, message, parameters));
    }

    public AccessDeniedException(ErrorDescriptor errorDescriptor) {
        super(errorDescriptor);
    }
}
