/*
 * Stand-in for com.brirenex.jasperserver.export.service.ImportFailedException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.service;

import com.brirenex.jasperserver.api.JSException;

public class ImportFailedException extends JSException {

    public ImportFailedException(String message) {
        super(message);
    }
}
