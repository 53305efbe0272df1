/*
 * Stand-in for com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorsImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.domain.impl;

import com.brirenex.jasperserver.api.common.domain.ValidationError;
import com.brirenex.jasperserver.api.common.domain.ValidationErrors;

import java.util.ArrayList;
import java.util.List;

public class ValidationErrorsImpl implements ValidationErrors {

    private final List<ValidationError> errors;

    public ValidationErrorsImpl() {
        this.errors = new ArrayList<ValidationError>();
    }

    public ValidationErrorsImpl(List<ValidationError> errors) {
        this.errors = new ArrayList<ValidationError>(errors);
    }

    public void add(ValidationError error) {
        errors.add(error);
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public String toString() {
        return errors.toString();
    }
}
