/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.builders.LocalizedErrorDescriptorBuilder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception.builders;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import javax.annotation.Resource;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class LocalizedErrorDescriptorBuilder {

    @Resource
    private MessageSource messageSource;

    public ErrorDescriptor createDescriptor(String errorCode, Object... args) {
        String[] parameters = null;
        if (args != null && args.length > 0) {
            parameters = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                parameters[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        String message = messageSource == null ? null
                : messageSource.getMessage(errorCode, args, errorCode, LocaleContextHolder.getLocale());
        return new ErrorDescriptor().setErrorCode(errorCode).setMessage(message).setParameters(parameters);
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
