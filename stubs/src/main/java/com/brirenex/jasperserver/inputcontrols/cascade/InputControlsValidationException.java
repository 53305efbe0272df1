/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.InputControlsValidationException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import com.brirenex.jasperserver.api.common.domain.ValidationErrors;

public class InputControlsValidationException extends com.brirenex.jasperserver.war.cascade.InputControlsValidationException {

    public InputControlsValidationException(ValidationErrors errors) {
        super(errors);
    }
}
