/*
 * Stand-in for com.brirenex.jasperserver.remote.ServiceException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote;

public class ServiceException extends RuntimeException {

    private int errorCode;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
