/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service;

import com.brirenex.jasperserver.api.JSException;

public class JSResourceNotFoundException extends JSException {

    public JSResourceNotFoundException(String message) {
        super(message);
    }

    public JSResourceNotFoundException(String message, Object[] args) {
        super(message, args);
    }
}
