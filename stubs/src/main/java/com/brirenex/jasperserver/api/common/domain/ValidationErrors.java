/*
 * Stand-in for com.brirenex.jasperserver.api.common.domain.ValidationErrors,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.domain;

import java.util.List;

public interface ValidationErrors {

    void add(ValidationError error);

    List<ValidationError> getErrors();
}
