/*
 * Stand-in for com.brirenex.jasperserver.api.SessionAttribMissingException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

public class SessionAttribMissingException extends JSException {

    public SessionAttribMissingException(String message) {
        super(message);
    }
}
