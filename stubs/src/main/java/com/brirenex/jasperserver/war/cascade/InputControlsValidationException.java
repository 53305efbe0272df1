/*
 * Stand-in for com.brirenex.jasperserver.war.cascade.InputControlsValidationException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Older package name of the cascade validation exception; the inputcontrols.cascade one extends it.
 */
package com.brirenex.jasperserver.war.cascade;

import com.brirenex.jasperserver.api.common.domain.ValidationErrors;

public class InputControlsValidationException extends Exception {

    private final ValidationErrors errors;

    public InputControlsValidationException(ValidationErrors errors) {
        super("Input controls validation failed: " + errors);
        this.errors = errors;
    }

    public ValidationErrors getErrors() {
        return errors;
    }
}
