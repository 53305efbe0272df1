/*
 * Stand-in for com.brirenex.jasperserver.api.ErrorDescriptorHolder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public interface ErrorDescriptorHolder<T> {

    ErrorDescriptor getErrorDescriptor();

    T setErrorDescriptor(ErrorDescriptor errorDescriptor);
}
