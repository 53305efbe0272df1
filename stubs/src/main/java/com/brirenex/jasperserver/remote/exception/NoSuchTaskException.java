/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.NoSuchTaskException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

public class NoSuchTaskException extends RemoteException {
    private static final String ERROR_CODE = "no.such.task";

    public NoSuchTaskException(String taskId) {
        super(descriptor(ERROR_CODE, "Task " + taskId + " not found", taskId));
    }
}
