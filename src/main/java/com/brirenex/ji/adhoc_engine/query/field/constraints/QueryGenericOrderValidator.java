/*
 * Validates a GenericOrder whose field is a QueryCustomField by testing that field's expression
 * with ExpressionEvaluator.isValidExpression. Orders on any other kind of field carry no
 * expression here and always pass. A failure reports the field-expression error code with the
 * field's name and expression, and build expands it into a descriptor keyed by the property path
 * plus that name.
 */
package com.brirenex.ji.adhoc_engine.query.field.constraints;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.query.field.QueryCustomField;
import com.brirenex.ji.adhoc_engine.query.sorting.GenericOrder;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class QueryGenericOrderValidator implements ConstraintValidator<CheckQueryGenericOrder, GenericOrder>,
        ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckQueryGenericOrder checkQueryGenericOrder) {

    }

    @Override
    public boolean isValid(GenericOrder value, ConstraintValidatorContext context) {
        Expression expression = null;

        // Only custom fields carry an expression. For every other field, expression stays null and
        // the check below is skipped.
        if (value.getField() instanceof QueryCustomField) {
            expression = ((QueryCustomField) value.getField()).getExpression();
        }

        if (expression != null && !ExpressionEvaluator.isValidExpression(expression)) {
            context.disableDefaultConstraintViolation();
            ConstraintValidatorContextDecorator contextDecorator = new ConstraintValidatorContextDecorator(context);
            // The name here comes from getName on the order's field. build reads it at index 0 and
            // the expression at index 1.
            contextDecorator.setArguments(new Object[]{value.getField().getName(), expression});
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
        // For example, path "order" with name "sales" yields "order.sales". A null name leaves
        // "order".
        fieldPath = fieldName != null ? fieldPath.concat(".").concat(fieldName) : fieldPath;
        return QueryExecutionsErrorCode.createDescriptorFrom(cv.getMessageTemplate(), new Object[] {fieldPath, expression});
    }
}
