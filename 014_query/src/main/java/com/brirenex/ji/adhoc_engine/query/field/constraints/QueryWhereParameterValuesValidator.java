/*
 * Checks a Where clause so that every variable used as the right-hand side of an In operator, and
 * supplied in the parameter map, is bound to a Collection. The filter expression is walked once,
 * collecting offending parameter names. All of them are then reported in one violation carrying
 * the names, the IN type and LIST as the allowed type. A null Where, null filters or null
 * parameters pass without any check.
 */
package com.brirenex.ji.adhoc_engine.query.field.constraints;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.query.Where;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class QueryWhereParameterValuesValidator implements ConstraintValidator<CheckQueryWhereParameterValues, Where>, ValidationErrorDescriptorBuilder {
    private Set<String> comparisonOperatorsWithNullSupport;

    @Override
    public void initialize(CheckQueryWhereParameterValues checkQueryFilter) {
        comparisonOperatorsWithNullSupport = new HashSet<>();
        comparisonOperatorsWithNullSupport.add("equals");
        comparisonOperatorsWithNullSupport.add("notEqual");
    }

    @Override
    public boolean isValid(final Where where, ConstraintValidatorContext context) {
        if (where == null) {
            return true;
        }

        boolean isValid = true;

        Expression filters = where.getFilters();
        Map<String, Object> parameters = where.getParameters();

        // The default violation is disabled only when there is something to check, so a clause
        // missing filters or parameters reports nothing.
        if (filters != null && parameters != null) {
            context.disableDefaultConstraintViolation();
            ConstraintValidatorContextDecorator decorator = new ConstraintValidatorContextDecorator(context);

            isValid &= validateVariablesForInOperators(filters, parameters, decorator);
        }

        return isValid;
    }

    private boolean validateVariablesForInOperators(Expression filters, final Map<String, Object> parameters, ConstraintValidatorContextDecorator decorator) {
        final List<Object> invalidParams = new ArrayList<Object>();

        // The walker remembers the right-hand side of the most recently visited In, and each
        // variable is compared against it. For example, with the filter region in $regions and
        // parameters {regions: "West"}, "regions" is flagged; {regions: ["West","East"]} passes;
        // and a missing "regions" key is not flagged.
        ExpressionWalker walker = new ExpressionWalker() {
            Expression rhs;

            @Override
            protected void in(In in) {
                rhs = in.getRHS();
                // rhs is recorded before descending, so that when the walk reaches the In's own
                // operands, variable() can match the right-hand side.
                super.in(in);
            }

            @Override
            protected void variable(Variable variable) {
                if (rhs != null && rhs.equals(variable) && parameters.containsKey(variable.getName())) {
                    String variableName = variable.getName();
                    Object value = parameters.get(variableName);

                    // A parameter mapped to null also fails instanceof, so it is reported as
                    // invalid.
                    if (!(value instanceof Collection)) {
                        invalidParams.add(variableName);
                    }
                }

                // Continues the default traversal so variables nested below this node are still
                // visited.
                super.variable(variable);
            }
        };

        walker.walk(filters);

        if (invalidParams.isEmpty()) {
            return true;
        } else {
            // The arguments are ordered as the offending names, the IN expression type, then a
            // one-element list naming LIST as the expected type. The template is a literal key,
            // not taken from the error-code enum.
            decorator.setArguments(new Object[]{invalidParams, Expression.ExpressionType.IN, Collections.singletonList(Expression.ExpressionType.LIST)});
            decorator.buildConstraintViolationWithTemplate("query.where.parameters.expression.type.not.valid")
                    .addConstraintViolation();

            return false;
        }
    }

    @Override
    public ErrorDescriptor build(@SuppressWarnings("rawtypes") ConstraintViolation cv) {
        // Rebuilds the descriptor from the template and whatever arguments were attached in
        // validateVariablesForInOperators.
        return QueryExecutionsErrorCode.createDescriptorFrom(cv.getMessageTemplate(), ConstraintValidatorContextDecorator.getArgumentsArray(cv));
    }
}
