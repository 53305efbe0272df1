/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.ResourceNotFoundException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class ResourceNotFoundException extends RemoteException {
    private static final String ERROR_CODE = "resource.not.found";

    public ResourceNotFoundException(String uri) {
        super(descriptor(ERROR_CODE, "Resource " + uri + " not found", uri));
    }

    public ResourceNotFoundException(String message, String... parameters) {
        super(descriptor(ERROR_CODE, message, parameters));
    }

    public ResourceNotFoundException(ErrorDescriptor errorDescriptor) {
        super(errorDescriptor);
    }
}
