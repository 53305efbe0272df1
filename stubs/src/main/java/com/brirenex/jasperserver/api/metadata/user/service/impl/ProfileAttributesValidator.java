/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.impl.ProfileAttributesValidator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import java.util.ArrayList;
import java.util.List;

public class ProfileAttributesValidator {

    public List<Exception> validate(String text, ErrorDescriptor errorDescriptor) {
        return new ArrayList<Exception>();
    }
}
