/*
 * Stand-in for com.brirenex.jasperserver.api.common.error.handling.SecureExceptionHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.error.handling;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public interface SecureExceptionHandler {

    ErrorDescriptor handleException(Throwable exception);
}
