/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.cascade.InputControlValidationError,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;

public class InputControlValidationError extends ValidationErrorImpl {

    private final String inputControlUri;

    public InputControlValidationError(String errorCode, Object[] errorArguments, String defaultMessage, String inputControlUri) {
        super(errorCode, errorArguments, defaultMessage);
        this.inputControlUri = inputControlUri;
    }

    public String getInputControlUri() {
        return inputControlUri;
    }
}
