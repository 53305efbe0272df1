/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.NotAcceptableException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

public class NotAcceptableException extends RemoteException {
    private static final String ERROR_CODE = "not.acceptable";

    public NotAcceptableException() {
        super(descriptor(ERROR_CODE, "Requested representation is not acceptable"));
    }
}
