/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.WSException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.ws.axis2;

public class WSException extends Exception {

    public WSException(String message) {
        super(message);
    }
}
