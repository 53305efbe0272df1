/*
 * Turns a license user-count failure during user management into a localized JSON error response,
 * and leaves every other exception to the base handling.
 */
package com.brirenex.ji.war.action;

import com.brirenex.jasperserver.war.action.UserManagerAction;
import com.brirenex.ji.license.LicenseUserCountException;

import org.json.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;

public class ProUserManagerAction extends UserManagerAction {
    @Override
    protected String createUnexpectedExceptionResponseModel(Exception unexpectedException) throws Exception {
        if (unexpectedException instanceof LicenseUserCountException) {
            LicenseUserCountException licenseUserCountException = (LicenseUserCountException) unexpectedException;
            // The exception's message is used as a message key, and its args fill that message's
            // placeholders, resolved for the current request locale.
            String message = getMessages().getMessage(licenseUserCountException.getMessage(),
                    licenseUserCountException.getArgs(),
                    LocaleContextHolder.getLocale());
            // The first argument is empty, and the localized text is passed as both the second and
            // third argument.
            JSONObject exceptionJson = getJsonHelper().createUnexpectedExceptionJson("", message, message);
            return getJsonHelper().createErrorResponseModel(exceptionJson);
        }
        return super.createUnexpectedExceptionResponseModel(unexpectedException);
    }

}
