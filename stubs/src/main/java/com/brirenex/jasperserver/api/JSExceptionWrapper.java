/*
 * Stand-in for com.brirenex.jasperserver.api.JSExceptionWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

public class JSExceptionWrapper extends JSException {

    public JSExceptionWrapper(Exception cause) {
        super(cause);
    }
}
