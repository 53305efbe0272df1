/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.JSResourceAcessDeniedException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service;

import com.brirenex.jasperserver.api.JSException;

public class JSResourceAcessDeniedException extends JSException {

    public JSResourceAcessDeniedException(String message, Object[] args) {
        super(message, args);
    }
}
