/*
 * Validates QueryAggregateFunction instances by checking that their function name matches an
 * aggregate operator known to the injected expression evaluator, or else equals the None or Custom
 * name. On failure it replaces the default violation with a message key that carries the field
 * name and the function name as arguments. build later reads those two arguments back and produces
 * an error descriptor whose path ends with the field name.
 */
package com.brirenex.ji.adhoc_engine.query.field.constraints;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.OperatorDefinition;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFunction;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class AggregateFunctionDefinitionValidator implements
        ConstraintValidator<CheckAggregateFunctionDefined, QueryAggregateFunction>,
        ValidationErrorDescriptorBuilder{

    /**
     * Injected by resource name; isAggregationFunctionValid needs it to list the operator
     * definitions.
     */
    @Resource(name = "expressionEvaluator")
    private ExpressionEvaluator expressionEvaluator;

    @Override
    public void initialize(CheckAggregateFunctionDefined constraintAnnotation) {}

    @Override
    public boolean isValid(QueryAggregateFunction aggregateFunction, ConstraintValidatorContext context) {
        if (!isAggregationFunctionValid(aggregateFunction.getAggregateFunction())) {
            // Without this, the constraint's default message would also be reported alongside the
            // custom one.
            context.disableDefaultConstraintViolation();
            new ConstraintValidatorContextDecorator(context)
                    .setArguments(new Object[]{aggregateFunction.getFieldName(),
                            aggregateFunction.getAggregateFunction()})
                    .buildConstraintViolationWithTemplate("query.aggregation.function.name.not.valid")
                    .addConstraintViolation();
            return false;
        }
        return true;
    }

    private boolean isAggregationFunctionValid(final String functionName){
        // Null or empty names are rejected before any lookup, so the empty name set by the default
        // constructor always fails.
        if (Strings.isNullOrEmpty(functionName)){
            return false;
        }

        List<OperatorDefinition> functions = expressionEvaluator.getExpressionFactory().getOperatorDefinitionList();
        Optional<OperatorDefinition> functionOptional = Iterables.tryFind(functions, new Predicate<OperatorDefinition>() {
            @Override
            public boolean apply(OperatorDefinition input) {
                // Only aggregate operators count, and matching is exact and case-sensitive against
                // the name or any alias; for example, "sum" would not match an operator named only
                // "Sum".
                return input.isAggregate() &&
                (input.getName().equals(functionName) || input.getAliases().contains(functionName));
            }
        });
        // The None and Custom names pass even when no operator definition carries them.
        return functionOptional.isPresent() ||
                functionName.equals(AggregateCreator.Function.None.name()) ||
                    functionName.equals(AggregateCreator.Function.Custom.name());
    }

    public ErrorDescriptor build(ConstraintViolation violation){
        String fieldName = (String) ConstraintValidatorContextDecorator.getArgumentsArray(violation)[0];
        String functionName = (String) ConstraintValidatorContextDecorator.getArgumentsArray(violation)[1];
        String fieldPath = violation.getPropertyPath().toString();
        // With property path "aggregate" and field name "total", fieldPath becomes
        // "aggregate.total"; a null field name leaves the bare path.
        if (fieldName != null) {
            fieldPath = fieldPath.concat(".").concat(fieldName);
        }
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(),
                new Object[]{fieldPath, functionName});
    }
}
