/*
 * Stand-in for com.brirenex.jasperserver.api.JSException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

public class JSException extends RuntimeException {

    private Object[] args;

    public JSException(String message) {
        super(message);
    }

    public JSException(Throwable cause) {
        super(cause);
    }

    public JSException(String message, Throwable cause) {
        super(message, cause);
    }

    public JSException(String message, Object[] args) {
        super(message);
        this.args = args;
    }

    public Object[] getArgs() {
        return args;
    }
}
