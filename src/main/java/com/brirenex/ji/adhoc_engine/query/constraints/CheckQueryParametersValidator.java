/*
 * Bean Validation check for CheckQueryParameters that rejects a query when any data source
 * parameter name equals a query field id. The clashing ids come from AppQueryValidationHelper in
 * query-field order and are attached as one argument to a violation that carries its own error
 * code in place of the default message.
 */
package com.brirenex.ji.adhoc_engine.query.constraints;

import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.common.validations.ArrayUtils;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class CheckQueryParametersValidator implements ConstraintValidator<CheckQueryParameters, AppQuery>, ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckQueryParameters constraintAnnotation) {

    }

    @Override
    public boolean isValid(AppQuery query, ConstraintValidatorContext context) {
        // An empty set means there is no clash, and the query passes.
        Set<String> duplicatedIds = AppQueryValidationHelper.getConflictingParameterNames(query);
        if(!duplicatedIds.isEmpty()){
            ConstraintValidatorContextDecorator decorator = new ConstraintValidatorContextDecorator(context);
            decorator.disableDefaultConstraintViolation();
            decorator.setArguments(new Object[]{ArrayUtils.objectToString(duplicatedIds)});
            decorator.buildConstraintViolationWithTemplate("query.parameter.name.query.field.id.collision")
                    .addConstraintViolation();
            return false;
        }
        return true;
    }

    @Override
    public ErrorDescriptor build(ConstraintViolation violation) {
        // Turns the violation back into an ErrorDescriptor from its template code and stored
        // arguments.
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(), ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }
}
