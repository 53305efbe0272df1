/*
 * Validates a Where clause by checking its parameter values against the way they are used in its
 * filter expression. Two separate walks run over the filters. One flags variables in comparisons
 * whose parameter is present but null; the other flags variables on the right of an IN whose
 * parameter is not a collection. Each walk adds its own violation, and both run even when the
 * first fails, so one Where can yield two messages. The set of operators exempt from the null
 * check is filled in initialize, which must run before isValid.
 */
package com.brirenex.ji.adhoc_engine.query.field.constraints;

import com.brirenex.commons.dataset.expr.ComparisonOperator;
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

public class QueryWhereParameterValuesValidator implements ConstraintValidator<CheckQueryWhereParameterValues, Where>,
        ValidationErrorDescriptorBuilder {

    /**
     * Names of the comparison operators for which a null parameter is allowed; comparisons with
     * these names are skipped entirely.
     */
    private Set<String> comparisonOperatorsWithNullSupport;

    @Override
    public void initialize(CheckQueryWhereParameterValues constraintAnnotation) {
        comparisonOperatorsWithNullSupport = new HashSet<String>();
        comparisonOperatorsWithNullSupport.add("equals");
        comparisonOperatorsWithNullSupport.add("notEqual");
    }

    @Override
    public boolean isValid(Where where, ConstraintValidatorContext context) {
        // A null Where, or one missing either filters or parameters, passes without any check.
        if (where == null){
            return true;
        }
        boolean isValid = true;
        Expression filters = where.getFilters();
        Map<String, Object> parameters = where.getParameters();
        if (filters != null && parameters != null) {
            // The default message is disabled only when the checks run, so the specific templates
            // below replace it.
            context.disableDefaultConstraintViolation();
            ConstraintValidatorContextDecorator decorator = new ConstraintValidatorContextDecorator(context);
            isValid = validateVariablesForComparisonOperators(filters, parameters, decorator);
            // &= is used rather than && so the IN check still runs and records its violation after
            // a failed comparison check.
            isValid &= validateVariablesForInOperators(filters, parameters, decorator);
        }

        return isValid;
    }

    private boolean validateVariablesForComparisonOperators(Expression filters, final Map<String, Object> parameters,
                                                   ConstraintValidatorContextDecorator decorator) {
        final List<String> invalidParams = new ArrayList<String>();
        ExpressionWalker walker = new ExpressionWalker() {
            // Holds the operands of the latest comparison entered; it starts empty, so variables
            // met before any comparison are never flagged.
            List<Expression> operands = Collections.emptyList();

            @Override
            protected void comparison(ComparisonOperator operator) {
                String operatorName = operator.getName();
                if (comparisonOperatorsWithNullSupport.contains(operatorName)) {
                    // Returning without calling super also stops the walker from descending into
                    // this comparison's operands.
                    return;
                }
                operands = operator.getOperands();
                super.comparison(operator);
            }

            @Override
            protected void variable(Variable variable) {
                if (operands.contains(variable)){
                    String variableName = variable.getName();
                    // A name absent from the map is not flagged; only a key that is present with a
                    // null value is.
                    if (parameters.containsKey(variableName)) {
                        if (parameters.get(variableName) == null) {
                            invalidParams.add(variableName);
                        }
                    }
                }
                super.variable(variable);
            }
        };
        walker.walk(filters);

        if (invalidParams.isEmpty()) {
            return true;
        }
        // Any number of null parameters yields this single violation.
        decorator.buildConstraintViolationWithTemplate("query.where.parameters.expression.not.valid")
                .addConstraintViolation();
        return false;
    }

   private boolean validateVariablesForInOperators(Expression filters,
                                                  final Map<String, Object> parameters,
                                                  final ConstraintValidatorContextDecorator decorator){
        final List<Object> invalidParams = new ArrayList<Object>();
        ExpressionWalker walker = new ExpressionWalker() {
            // Holds the right-hand side of the latest IN entered; it stays null until one is met.
            Expression rhs;

            @Override
            protected void in(In in) {
                this.rhs = in.getRHS();
                super.in(in);
            }

            @Override
            protected void variable(Variable variable) {
                // Only a variable equal to that right-hand side is checked, so a variable on the
                // left of the IN is not.
                if (rhs != null && rhs.equals(variable)) {
                    if (parameters.containsKey(variable.getName())) {
                        String variableName = variable.getName();
                        Object value = parameters.get(variableName);
                        // A null value also fails, since null is not an instance of Collection;
                        // for example, "regions" mapped to "EU" is flagged, while "regions" mapped
                        // to a list holding "EU" passes.
                        if (!(value instanceof Collection)) {
                            invalidParams.add(variableName);
                        }
                    }
                }
                super.variable(variable);
            }
        };
        walker.walk(filters);

        if (invalidParams.isEmpty()) {
            return true;
        }
        // The arguments are the flagged names, the IN type and a one-element list naming LIST as
        // the accepted type.
        decorator.setArguments(new Object[]{invalidParams, Expression.ExpressionType.IN,
                Collections.singletonList(Expression.ExpressionType.LIST)});
        decorator.buildConstraintViolationWithTemplate("query.where.parameters.expression.type.not.valid")
                .addConstraintViolation();

        return false;
    }

    public ErrorDescriptor build(ConstraintViolation violation) {
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(),
                ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }

}
