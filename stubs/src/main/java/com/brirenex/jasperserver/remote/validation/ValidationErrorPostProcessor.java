/*
 * Stand-in for com.brirenex.jasperserver.remote.validation.ValidationErrorPostProcessor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.validation;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import javax.validation.ConstraintViolation;

public interface ValidationErrorPostProcessor<T> {

    ErrorDescriptor process(ErrorDescriptor errorDescriptor, ConstraintViolation<T> constraintViolation);
}
