/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.validation.GenericResourceValidator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.validation;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class GenericResourceValidator<ResourceType extends Resource> {

    public List<Exception> validate(ResourceType resource, boolean skipRepoFieldsValidation, Map<String, String[]> additionalParameters) {
        List<Exception> errors = new ArrayList<Exception>();
        if (!skipRepoFieldsValidation && ValidationHelper.empty(resource.getLabel())) {
            errors.add(new MandatoryParameterNotFoundException("label"));
        }
        internalValidate(resource, errors, additionalParameters);
        return errors;
    }

    protected abstract void internalValidate(ResourceType resource, List<Exception> errors, Map<String, String[]> additionalParameters);
}
