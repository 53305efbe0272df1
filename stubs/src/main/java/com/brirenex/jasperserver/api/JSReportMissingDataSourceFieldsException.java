/*
 * Stand-in for com.brirenex.jasperserver.api.JSReportMissingDataSourceFieldsException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

public class JSReportMissingDataSourceFieldsException extends JSException {

    public JSReportMissingDataSourceFieldsException(JSMissingDataSourceFieldsException cause) {
        super(cause.getMessage(), cause);
    }
}
