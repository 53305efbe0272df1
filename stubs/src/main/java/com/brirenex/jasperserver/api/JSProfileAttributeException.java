/*
 * Stand-in for com.brirenex.jasperserver.api.JSProfileAttributeException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

public class JSProfileAttributeException extends JSException {

    public JSProfileAttributeException(String message) {
        super(message);
    }
}
