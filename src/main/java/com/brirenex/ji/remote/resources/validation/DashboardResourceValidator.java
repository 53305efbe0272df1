/*
 * Checks that a dashboard model names a default foundation and that this name is one of its own
 * foundations. Errors are added to the shared list instead of thrown, so other checks can still
 * report.
 */
package com.brirenex.ji.remote.resources.validation;

import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.validation.GenericResourceValidator;
import com.brirenex.jasperserver.remote.resources.validation.ValidationHelper;
import com.brirenex.ji.dashboard.DashboardFoundation;
import com.brirenex.ji.dashboard.DashboardModelResource;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DashboardResourceValidator extends GenericResourceValidator<DashboardModelResource> {
    @Override
    protected void internalValidate(DashboardModelResource resource, List<Exception> errors, Map<String, String[]> additionalParameters) {
        // With no default foundation, only the missing-parameter error is recorded and the
        // membership search is skipped.
        if (ValidationHelper.empty(resource.getDefaultFoundation())) {
            errors.add(new MandatoryParameterNotFoundException("defaultFoundation"));
        } else {
            boolean found = false;
            for (DashboardFoundation foundation : resource.getFoundations()) {
                // The OR-assignment keeps scanning after a match; with foundation ids "a" and "b"
                // and default "b", found ends true.
                found |= foundation.getId().equals(resource.getDefaultFoundation());
            }
            if (!found) {
                errors.add(new IllegalParameterValueException("The specified foundation is absent in the list of foundations",
                        new String[]{"foundations", resource.getDefaultFoundation()}));
            }
        }
    }
}
