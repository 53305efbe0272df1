/*
 * Checks a query row limit against the configurable adhoc.maxResultSetRows property, accepting
 * null and any value from 0 up to that maximum inclusive. On failure it records 0 and the maximum
 * as message arguments, which build passes on to the error descriptor.
 */
package com.brirenex.ji.adhoc_engine.query.field.constraints;

import com.brirenex.jasperserver.api.common.properties.PropertyChanger;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;

import javax.annotation.Resource;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class QueryLimitSizeValidator implements ConstraintValidator<CheckQueryLimit, Integer>,
        ValidationErrorDescriptorBuilder {

    private static final String MAX_RESULT_SET_ROWS = "adhoc.maxResultSetRows";

    @Resource(name = "designerOptionChanger")
    PropertyChanger propertyChanger;

    @Override
    public void initialize(CheckQueryLimit constraintAnnotation) {}

    @Override
    public boolean isValid(Integer value, ConstraintValidatorContext context) {
        // A missing limit counts as valid.
        if (value == null){
            return true;
        }
        // The property is read on each call, so a changed setting takes effect without
        // reinitialising; a value that is not a whole number makes parseInt throw
        // NumberFormatException.
        int maxResultSetRows = Integer.parseInt(propertyChanger.getProperty(MAX_RESULT_SET_ROWS));
        // With a maximum of 200000, a limit of 200000 passes, while -1 and 200001 fail.
        boolean isValid = value >= 0 && value <= maxResultSetRows;
        if (!isValid) {
            new ConstraintValidatorContextDecorator(context)
                    .setArguments(new Object[]{Integer.valueOf(0), Integer.valueOf(maxResultSetRows)});
        }
        return isValid;
    }

    public ErrorDescriptor build(ConstraintViolation violation){
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(),
                ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }

}
