/*
 * Stand-in for com.brirenex.jasperserver.war.validation.FolderValidator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Checks the folder name and label with the rules of JasperServerUtil.
 */
package com.brirenex.jasperserver.war.validation;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.jasperserver.war.dto.FolderWrapper;

public class FolderValidator implements Validator {

    public boolean supports(Class<?> clazz) {
        return FolderWrapper.class.isAssignableFrom(clazz);
    }

    public void validate(Object target, Errors errors) {
        Folder folder = ((FolderWrapper) target).getActualFolder();
        if (folder.getName() == null || folder.getName().trim().length() == 0) {
            errors.reject("FolderValidator.error.not.empty", "The folder name must not be empty");
        } else if (!JasperServerUtil.regExValidateName(folder.getName())) {
            errors.reject("FolderValidator.error.invalid.chars", "The folder name contains invalid characters");
        }
        if (folder.getLabel() == null || folder.getLabel().trim().length() == 0) {
            errors.reject("FolderValidator.error.label.not.empty", "The folder label must not be empty");
        } else if (!JasperServerUtil.regExValidateLabel(folder.getLabel())) {
            errors.reject("FolderValidator.error.label.invalid.chars", "The folder label contains invalid characters");
        }
    }
}
