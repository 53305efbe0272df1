/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.NotReadyResultException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

public class NotReadyResultException extends RemoteException {
    private static final String ERROR_CODE = "result.not.ready";

    public NotReadyResultException(String message) {
        super(descriptor(ERROR_CODE, message));
    }
}
