/*
 * Stand-in for com.brirenex.jasperserver.dto.common.ErrorDescriptorBuilder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.common;

/**
 * Builds the error descriptor for one kind of exception.
 */
public interface ErrorDescriptorBuilder<T> {
    ErrorDescriptor build(T exception);
}
