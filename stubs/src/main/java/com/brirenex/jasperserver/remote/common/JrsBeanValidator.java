/*
 * Stand-in for com.brirenex.jasperserver.remote.common.JrsBeanValidator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.common;

import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

public class JrsBeanValidator {

    @javax.annotation.Resource(name = "beanValidator")
    private Validator validator;

    public <T> void validate(T object, Class<?>... groups) {
        Set<ConstraintViolation<T>> violations = validator.validate(object, groups);
        if (!violations.isEmpty()) {
            List<Exception> exceptions = new ArrayList<Exception>();
            for (ConstraintViolation<T> violation : violations) {
                exceptions.add(new IllegalParameterValueException(violation.getMessage(),
                        violation.getPropertyPath().toString(), String.valueOf(violation.getInvalidValue())));
            }
            throw new ExceptionListWrapper(exceptions);
        }
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }
}
