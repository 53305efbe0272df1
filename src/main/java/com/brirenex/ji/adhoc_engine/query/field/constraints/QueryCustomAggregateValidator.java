/*
 * Validates QueryCustomAggregate instances by asking ExpressionEvaluator whether their expression
 * is a valid aggregate. A failure replaces the default violation with the
 * QUERY_AGGREGATE_EXPRESSION_NOT_VALID template and stores the field name and the expression as
 * arguments. build turns those arguments into an error descriptor.
 */
package com.brirenex.ji.adhoc_engine.query.field.constraints;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryCustomAggregate;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class QueryCustomAggregateValidator implements ConstraintValidator<CheckCustomAggregate, QueryCustomAggregate>,
        ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckCustomAggregate constraintAnnotation) {

    }

    @Override
    public boolean isValid(QueryCustomAggregate value, ConstraintValidatorContext context) {
        Expression expression = value.getExpression();
        // This is a static check, so no evaluator instance is injected into this validator.
        if (!ExpressionEvaluator.isValidAggregate(expression)) {
            context.disableDefaultConstraintViolation();
            new ConstraintValidatorContextDecorator(context)
                    .setArguments(new Object[]{value.getFieldName(), expression})
                    .buildConstraintViolationWithTemplate(QueryExecutionsErrorCode.QUERY_AGGREGATE_EXPRESSION_NOT_VALID.toString())
                    .addConstraintViolation();
            return false;
        }
        return true;
    }

    public ErrorDescriptor build(ConstraintViolation violation){
        String fieldName = (String) ConstraintValidatorContextDecorator.getArgumentsArray(violation)[0];
        Object expression = ConstraintValidatorContextDecorator.getArgumentsArray(violation)[1];
        String fieldPath = violation.getPropertyPath().toString();
        // A null field name leaves the property path unchanged; otherwise the name is appended
        // after a dot, so "aggregate" and "total" give "aggregate.total".
        if (fieldName != null) {
            fieldPath = fieldPath.concat(".").concat(fieldName);
        }
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(),
                new Object[]{fieldPath, expression});
    }
}
