/*
 * Stand-in for com.brirenex.jasperserver.remote.validation.ConsistentExpressionRepresentationsValidator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.validation;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;

import java.util.ArrayList;
import java.util.List;

public class ConsistentExpressionRepresentationsValidator implements ClientValidator<ClientExpressionContainer> {

    @Override
    public List<Exception> validate(ClientExpressionContainer value) {
        List<Exception> exceptions = new ArrayList<Exception>();
        if (value != null && value.getString() != null && value.getObject() != null
                && !value.getString().equals(value.getObject().toString())) {
            exceptions.add(new IllegalParameterValueException("expression", value.getString()));
        }
        return exceptions;
    }
}
