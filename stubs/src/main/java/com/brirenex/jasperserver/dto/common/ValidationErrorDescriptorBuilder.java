/*
 * Stand-in for com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.common;

import javax.validation.ConstraintViolation;

/**
 * Builds the error descriptor for a constraint violation of its validator.
 */
public interface ValidationErrorDescriptorBuilder {
    ErrorDescriptor build(ConstraintViolation violation);
}
