/*
 * Stand-in for com.brirenex.jasperserver.api.JSValidationException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

import com.brirenex.jasperserver.api.common.domain.ValidationErrors;

public class JSValidationException extends JSException {

    private final ValidationErrors errors;

    public JSValidationException(ValidationErrors errors) {
        super("Validation failed: " + errors);
        this.errors = errors;
    }

    public ValidationErrors getErrors() {
        return errors;
    }
}
