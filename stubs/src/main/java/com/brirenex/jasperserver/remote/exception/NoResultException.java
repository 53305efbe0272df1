/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.NoResultException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

public class NoResultException extends RemoteException {
    private static final String ERROR_CODE = "no.result";

    public NoResultException(String message) {
        super(descriptor(ERROR_CODE, message));
    }
}
