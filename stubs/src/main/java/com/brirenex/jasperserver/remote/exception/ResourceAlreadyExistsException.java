/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class ResourceAlreadyExistsException extends RemoteException {
    private static final String ERROR_CODE = "resource.already.exists";

    public ResourceAlreadyExistsException(String name) {
        super(descriptor(ERROR_CODE, "Resource " + name + " already exists", name));
    }

    public ResourceAlreadyExistsException(String message, String... parameters) {
        super(descriptor(ERROR_CODE, message, parameters));
    }

    public ResourceAlreadyExistsException(ErrorDescriptor errorDescriptor) {
        super(errorDescriptor);
    }
}
