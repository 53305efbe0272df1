/*
 * Stand-in for com.brirenex.jasperserver.remote.validation.ClientValidator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.validation;

import java.util.List;

public interface ClientValidator<T> {

    List<Exception> validate(T value);
}
