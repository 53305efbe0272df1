/*
 * Validates a ReportOptions object for Spring binding by checking its name, label and description
 * in turn. The name and label checks are else-if chains, so each field collects at most one error.
 * A later rule is only checked once the earlier ones pass.
 */
package com.brirenex.ji.report.options.actions;

import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ReportOptionsValidator implements Validator {
    protected static final int MAX_LENGTH_NAME = 100;
    protected static final int MAX_LENGTH_LABEL = 100;
    protected static final int MAX_LENGTH_DESCRIPTION = 250;
    protected static final int MAX_LENGTH_OPTIONS_NAME = 100;

    public boolean supports(Class clazz) {
        return ReportOptions.class.isAssignableFrom(clazz);
    }

    public void validate(Object target, Errors errors) {
        // The cast relies on callers honouring supports; any other target type throws
        // ClassCastException.
        ReportOptions options = (ReportOptions) target;
        validateName(options, errors);
        validateLabel(options, errors);
        validateDescription(options, errors);
    }

    protected void validateName(ReportOptions options, Errors errors) {
        // A name of only spaces counts as empty, but the length limit applies to the untrimmed
        // value: 101 characters is rejected with the argument 100. The character check runs only
        // when both earlier checks pass.
        if (options.getName() == null || options.getName().trim().length() == 0) {
            errors.rejectValue("name", "report.options.error.not.empty.name");
        } else if (options.getName().length() > MAX_LENGTH_OPTIONS_NAME) {
            errors.rejectValue("name", "report.options.error.too.long.name",
            new Object[]{new Integer(MAX_LENGTH_OPTIONS_NAME)}, null);
        } else if (!JasperServerUtil.regExValidateName(options.getName())) {
            errors.rejectValue("name", "report.options.error.invalid.chars.name");
        }
    }

    protected void validateLabel(ReportOptions options, Errors errors) {
        // Same rules as the name, using MAX_LENGTH_LABEL and the label's own message keys.
        if (options.getLabel() == null || options.getLabel().trim().length() == 0) {
            errors.rejectValue("label", "report.options.error.not.empty");
        } else if (options.getLabel().length() > MAX_LENGTH_LABEL) {
            errors.rejectValue("label", "report.options.error.too.long",
                    new Object[]{new Integer(MAX_LENGTH_LABEL)}, null);
        } else if (!JasperServerUtil.regExValidateLabel(options.getLabel())) {
            errors.rejectValue("label", "report.options.error.invalid.chars");
        }
    }

    protected void validateDescription(ReportOptions options, Errors errors) {
        // The description is optional: null or empty passes, and only a length over 250 is
        // rejected, with the label's too-long message key.
        if (options.getDescription() != null && options.getDescription().length() > MAX_LENGTH_DESCRIPTION) {
            errors.rejectValue("description", "report.options.error.too.long",
                    new Object[]{new Integer(MAX_LENGTH_DESCRIPTION)}, null);
        }
    }
}
