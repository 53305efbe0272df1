/*
 * Builds a field's default filter expression. A default filter string, when one exists, is parsed
 * by the evaluator. Otherwise the result is an equality operator between the field's variable and
 * a default value chosen by field type.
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

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EqualsFilterConstructor extends DefaultFilterConstructor	{

	@Override
	public Expression getDefaultFilterExpression(Field field, ExpressionEvaluator eval, AdhocDataStrategy strategy) {
		// Delegates with an empty query-parameter map.
		return getDefaultFilterExpression(field, eval, strategy, Collections.EMPTY_MAP);
	}

	@Override
	public Expression getDefaultFilterExpression(Field field,
			ExpressionEvaluator eval, AdhocDataStrategy strategy, Map<String, Object> queryParams) {
		
		// A non-null default filter string takes precedence. A parse error becomes a
		// RuntimeException naming both the filter and the field.
		String filterString = getDefaultFilter(field, eval, strategy);
		
		if (filterString != null) {
			
			try{	
				return eval.parseExpression(filterString);
			} catch (DomELParsingException e) {
				throw new RuntimeException("error parsing default filter '" + filterString + "' for field '" + field.getName() + "'", e);
			}
		}

		Variable fieldVar = eval.getVariable(field.getName());
		
		// Date and timestamp fields compare with "equalsDate". All others, time fields included,
		// use "equals".
		String defaultOperator = (TypeUtil.isDateType(field.getType()) || TypeUtil.isTimestampType(field.getType()))? "equalsDate": "equals";
		
		try {
			Object defaultValue;
			// Date, timestamp, time and numeric fields get the "~NULL~" literal, and booleans get
			// false. Other types get null unless prefetching is enabled, in which case they take
			// the first value getFieldValues returns for the field.
			if (TypeUtil.isDateType(field.getType()) || TypeUtil.isTimestampType(field.getType()) || TypeUtil.isTimeType(field.getType()) || TypeUtil.isNumeric(field.getType()))
				defaultValue = "~NULL~";
			else if (TypeUtil.isBooleanType(field.getType()))
				defaultValue = false;
			else {
				defaultValue = null;
				if (strategy.getAdhocEngine().getSlConfig().isPrefetchFilterValues()) {
					List<?> values = strategy.getFieldValues(field.getName(), 1, null, queryParams);
					if (!values.isEmpty())
						defaultValue = values.get(0);
				}
			}
	
			// The operator starts with no operands; the field variable is added first and the
			// literal second. Any failure here is wrapped in a RuntimeException.
			Operator equalsOperator = eval.getOperator(defaultOperator, new Expression[0]);
			equalsOperator.addOperand(fieldVar);
			equalsOperator.addOperand(eval.getLiteral(defaultValue));
			return equalsOperator;
		} catch (Exception e) {
			throw new RuntimeException("error getting field values for " + field.getName(), e);
		}		
	}

}
