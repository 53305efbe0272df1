/*
 * Stand-in for com.brirenex.jasperserver.api.common.domain.ValidationError,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.domain;

public interface ValidationError {

    String getErrorCode();
}
