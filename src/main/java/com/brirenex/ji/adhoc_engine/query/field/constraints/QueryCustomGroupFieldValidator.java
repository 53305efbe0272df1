/*
 * Applies the same expression check to a QueryCustomGroupField. If
 * ExpressionEvaluator.isValidExpression rejects the group expression, the default message gives
 * way to the field-expression error code, with the field name and expression attached. build turns
 * that violation into an ErrorDescriptor whose path is the property path plus the field name.
 */
package com.brirenex.ji.adhoc_engine.query.field.constraints;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.query.field.QueryCustomGroupField;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class QueryCustomGroupFieldValidator implements ConstraintValidator<CheckQueryCustomGroupField, QueryCustomGroupField>,
        ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckQueryCustomGroupField constraintAnnotation) {

    }

    @Override
    public boolean isValid(QueryCustomGroupField value, ConstraintValidatorContext context) {
        // The group field keeps its expression non-null, as its setExpression throws on null.
        Expression expression = value.getExpression();

        if (!ExpressionEvaluator.isValidExpression(expression)) {
            context.disableDefaultConstraintViolation();
            ConstraintValidatorContextDecorator contextDecorator = new ConstraintValidatorContextDecorator(context);
            // The arguments are positional; build relies on the name at index 0 and the expression
            // at index 1.
            contextDecorator.setArguments(new Object[]{value.getFieldName(), expression});
            contextDecorator.buildConstraintViolationWithTemplate(QueryExecutionsErrorCode.QUERY_FIELD_EXPRESSION_NOT_VALID.toString())
                    .addConstraintViolation();

            return false;
        }

        return true;
    }

    @Override
    public ErrorDescriptor build(@SuppressWarnings("rawtypes") ConstraintViolation cv) {
        String fieldName = (String) ConstraintValidatorContextDecorator.getArgumentsArray(cv)[0];
        Object expression = ConstraintValidatorContextDecorator.getArgumentsArray(cv)[1];
        String fieldPath = cv.getPropertyPath().toString();
        // A null field name keeps the bare property path. Otherwise "groupBy" with name "year"
        // would become "groupBy.year".
        fieldPath = fieldName != null ? fieldPath.concat(".").concat(fieldName) : fieldPath;
        return QueryExecutionsErrorCode.createDescriptorFrom(cv.getMessageTemplate(), new Object[] {fieldPath, expression});
    }
}
