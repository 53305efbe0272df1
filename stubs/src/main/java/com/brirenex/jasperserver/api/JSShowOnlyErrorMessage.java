/*
 * Stand-in for com.brirenex.jasperserver.api.JSShowOnlyErrorMessage,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

public class JSShowOnlyErrorMessage extends JSException {

    public JSShowOnlyErrorMessage(String message) {
        super(message);
    }

    public JSShowOnlyErrorMessage(String message, Object[] args) {
        super(message, args);
    }
}
