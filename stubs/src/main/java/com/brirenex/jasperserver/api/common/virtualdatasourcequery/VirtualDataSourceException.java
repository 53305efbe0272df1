/*
 * Stand-in for com.brirenex.jasperserver.api.common.virtualdatasourcequery.VirtualDataSourceException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.virtualdatasourcequery;

import com.brirenex.jasperserver.api.JSException;

public class VirtualDataSourceException extends JSException {

    public VirtualDataSourceException(String message) {
        super(message);
    }

    public VirtualDataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
