/*
 * Signals a failed query validation as an unchecked exception and keeps the validation errors
 * object for callers to read.
 */
package com.brirenex.commons.query;

import com.brirenex.jasperserver.api.common.domain.ValidationErrors;

/**
 * Thrown when a query fails validation; carries the validation errors.
 */
public class QueryValidationException extends RuntimeException {

    private final ValidationErrors errors;

    public QueryValidationException(ValidationErrors errors) {
        // A null errors object or a null error list gives a null message instead of a
        // NullPointerException.
        super(errors == null || errors.getErrors() == null ? null : errors.getErrors().toString());
        this.errors = errors;
    }

    public ValidationErrors getErrors() {
        return errors;
    }
}
