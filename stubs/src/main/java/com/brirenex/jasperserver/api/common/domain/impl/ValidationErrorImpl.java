/*
 * Stand-in for com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.domain.impl;

import com.brirenex.jasperserver.api.common.domain.ValidationError;

public class ValidationErrorImpl implements ValidationError {

    private final String errorCode;
    private final Object[] errorArguments;
    private final String defaultMessage;
    private final String field;

    public ValidationErrorImpl(String errorCode, Object[] errorArguments, String defaultMessage, String field) {
        this.errorCode = errorCode;
        this.errorArguments = errorArguments;
        this.defaultMessage = defaultMessage;
        this.field = field;
    }

    public ValidationErrorImpl(String errorCode, Object[] errorArguments, String defaultMessage) {
        this(errorCode, errorArguments, defaultMessage, null);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object[] getErrorArguments() {
        return errorArguments;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public String getField() {
        return field;
    }

    public String toString() {
        return field == null ? errorCode : field + ": " + errorCode;
    }
}
