/*
 * Stand-in for com.brirenex.jasperserver.api.JSNotImplementedException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

public class JSNotImplementedException extends JSException {

    public JSNotImplementedException() {
        super("Not implemented");
    }
}
