/*
 * Validates saved report options by requiring a name, a report reference with a target URI, and
 * input values. It then runs the input values through the report's input control logic.
 * Missing-field errors and input control failures all go into the shared error list, so one call
 * can report several problems.
 */
package com.brirenex.ji.remote.resources.validation;

import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsValidationException;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.validation.GenericResourceValidator;
import com.brirenex.jasperserver.remote.resources.validation.ValidationHelper;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class ReportOptionsResourceValidator extends GenericResourceValidator<ReportOptions> {

    /**
     * Injected by Spring and used only for the two parameter calls below.
     */
    @Resource
    private InputControlsLogicService inputControlsLogicService;

    @Override
    protected void internalValidate(ReportOptions resource, List<Exception> errors, Map<String, String[]> additionalParameters) {
        if (ValidationHelper.empty(resource.getOptionsName())) {
            errors.add(new MandatoryParameterNotFoundException("OptionsName"));
        }
        // Cleared when the report URI or input values are absent, since both input control calls
        // need them; a missing name alone does not skip them.
        boolean runControlLogic = true;
        if (ValidationHelper.empty(resource.getReport()) || ValidationHelper.empty(resource.getReport().getTargetURI())) {
            errors.add(new MandatoryParameterNotFoundException("Report"));
            runControlLogic = false;
        }
        if (ValidationHelper.empty(resource.getInputValues())) {
            errors.add(new MandatoryParameterNotFoundException("InputValues"));
            runControlLogic = false;
        }
        if (runControlLogic) {
            try {
                // Typed values are formatted into string arrays, then parsed back against the
                // report's input controls; the parsed result is discarded, so only the exceptions
                // matter.
                Map<String, String[]> rawParameters = inputControlsLogicService.formatTypedParameters(resource.getReport().getTargetURI(), resource.getInputValues());
                inputControlsLogicService.getTypedParameters(resource.getReport().getTargetURI(), rawParameters);
            } catch (CascadeResourceNotFoundException e) {
                // A missing cascade resource becomes a parameter error carrying its type and URI;
                // exception types not caught here propagate to the caller.
                errors.add(new IllegalParameterValueException("The resource of type " + e.getResourceType() + " and uri " + e.getResourceUri() + " not found", new String[]{e.getResourceType(), e.getResourceUri()}));
            } catch (InputControlsValidationException e) {
                errors.add(e);
            }
        }
    }

}
