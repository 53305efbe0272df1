/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.UnsupportedOperationErrorDescriptorException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class UnsupportedOperationErrorDescriptorException extends RemoteException {

    public UnsupportedOperationErrorDescriptorException(ErrorDescriptor errorDescriptor) {
        super(errorDescriptor);
    }
}
