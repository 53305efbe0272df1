/*
 * Builds a field's default filter as a single equality test, unless the field has a default filter
 * string, which is parsed and returned instead.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

public class EqualsFilterConstructor extends DefaultFilterConstructor {

    @Override
    public Expression getDefaultFilterExpression(Field field, ExpressionEvaluator eval, AdhocDataStrategy strategy) {
        // A default filter string takes precedence; a parse failure becomes a RuntimeException
        // naming the filter and the field.
        String filterString = getDefaultFilter(field, eval, strategy);
        if (filterString != null) {
            try {
                return eval.parseExpression(filterString);
            } catch (DomELParsingException e) {
                throw new RuntimeException("error parsing default filter '" + filterString + "' for field '" + field.getName() + "'", e);
            }
        }
        Variable fieldVar = eval.getVariable(field.getName());
        //By default just use an equals filter
        String defaultOperator = "equals";

        // Date and timestamp fields use the date equality operator; time fields stay on plain
        // equals.
        if ((TypeUtil.isDateType(field.getType()) || TypeUtil.isTimestampType(field.getType()))) {
            defaultOperator = "equalsDate";
        }

        //Dates/timestamps/times/numbers get a null placeholder instead of a sampled field value
        Object defaultValue;
        try {
            if (TypeUtil.isDateType(field.getType()) ||
                    TypeUtil.isTimestampType(field.getType()) ||
                    TypeUtil.isTimeType(field.getType()) || 
                    TypeUtil.isNumeric(field.getType())
                    ) {
                // Dates, timestamps, times and numbers compare against this fixed placeholder
                // literal instead of a sampled value.
                defaultValue = "~NULL~";
            } else if (TypeUtil.isBooleanType(field.getType())) {
                defaultValue = false;
            } else {
                // Other fields sample one value from the data strategy. An empty result makes
                // get(0) throw, and that error is wrapped below.
                defaultValue = strategy.getFieldValues(field.getName(), 1, null).get(0);
            }
            // The field variable becomes the first operand and the literal the second, e.g.
            // equals(name, firstSampledValue).
            Operator equalsOperator = eval.getOperator(defaultOperator);
            equalsOperator.addOperand(fieldVar);
            equalsOperator.addOperand(eval.getLiteral(defaultValue));
            return equalsOperator;
        } catch (Exception e) {
            throw new RuntimeException("error getting field values for " + field.getName(), e);
        }
    }
}
