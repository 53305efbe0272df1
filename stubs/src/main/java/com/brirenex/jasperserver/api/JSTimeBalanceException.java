/*
 * Stand-in for com.brirenex.jasperserver.api.JSTimeBalanceException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

public class JSTimeBalanceException extends JSException {

    public JSTimeBalanceException(String message) {
        super(message);
    }
}
