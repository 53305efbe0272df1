/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.builders.DefaultMessageApplier,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception.builders;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import javax.annotation.Resource;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class DefaultMessageApplier {

    @Resource
    private MessageSource messageSource;

    public ErrorDescriptor applyDefaultMessageIfNotSet(ErrorDescriptor errorDescriptor) {
        if (errorDescriptor != null && errorDescriptor.getMessage() == null && messageSource != null
                && errorDescriptor.getErrorCode() != null) {
            errorDescriptor.setMessage(messageSource.getMessage(errorDescriptor.getErrorCode(),
                    errorDescriptor.getParameters(), errorDescriptor.getErrorCode(), LocaleContextHolder.getLocale()));
        }
        return errorDescriptor;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
