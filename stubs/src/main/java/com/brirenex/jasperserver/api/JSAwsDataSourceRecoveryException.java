/*
 * Stand-in for com.brirenex.jasperserver.api.JSAwsDataSourceRecoveryException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

public class JSAwsDataSourceRecoveryException extends JSException {

    public JSAwsDataSourceRecoveryException(String message) {
        super(message);
    }
}
