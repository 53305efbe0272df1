/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.util;

import javax.validation.ClockProvider;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import java.util.HashMap;
import java.util.Map;

public class ConstraintValidatorContextDecorator implements ConstraintValidatorContext {

    private static final ThreadLocal<Map<String, Object[]>> ARGUMENTS = new ThreadLocal<Map<String, Object[]>>() {
        @Override
        protected Map<String, Object[]> initialValue() {
            return new HashMap<String, Object[]>();
        }
    };

    private final ConstraintValidatorContext context;
    private Object[] arguments;

    public ConstraintValidatorContextDecorator(ConstraintValidatorContext context) {
        this.context = context;
    }

    public ConstraintValidatorContextDecorator setArguments(Object... arguments) {
        this.arguments = arguments;
        return this;
    }

    public static Object[] getArgumentsArray(ConstraintViolation violation) {
        return ARGUMENTS.get().get(violation.getMessageTemplate());
    }

    public void disableDefaultConstraintViolation() {
        context.disableDefaultConstraintViolation();
    }

    public String getDefaultConstraintMessageTemplate() {
        return context.getDefaultConstraintMessageTemplate();
    }

    public ClockProvider getClockProvider() {
        return context.getClockProvider();
    }

    public ConstraintViolationBuilder buildConstraintViolationWithTemplate(String messageTemplate) {
        ARGUMENTS.get().put(messageTemplate, arguments);
        return context.buildConstraintViolationWithTemplate(messageTemplate);
    }

    public <T> T unwrap(Class<T> type) {
        return context.unwrap(type);
    }
}
