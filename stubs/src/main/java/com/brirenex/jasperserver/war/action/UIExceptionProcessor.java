/*
 * Stand-in for com.brirenex.jasperserver.war.action.UIExceptionProcessor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.action;

import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;

public interface UIExceptionProcessor<T> {

    JSShowOnlyErrorMessage getUIException(T exception);
}
