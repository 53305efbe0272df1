/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.ExceptionInfo,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

public class ExceptionInfo {

    private final String message;
    private final Throwable exception;

    public ExceptionInfo(String message, Throwable exception) {
        this.message = message;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }
}
