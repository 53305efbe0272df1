/*
 * Stand-in for com.brirenex.jasperserver.export.service.ExportFailedException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.service;

import com.brirenex.jasperserver.api.JSException;

public class ExportFailedException extends JSException {

    public ExportFailedException(String message) {
        super(message);
    }
}
