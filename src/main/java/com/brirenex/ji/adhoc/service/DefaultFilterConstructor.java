package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.FilterConstructor;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Legacy implementation of default filter constructor.
 */
public class DefaultFilterConstructor implements FilterConstructor {

	public static final String FIELD_PLACEHOLDER = "_field_";
	private int maxStringValues;
	private String filterTemplate;

	public DefaultFilterConstructor() {
	}

	/**
	 * Subclass hook: a non-null string replaces the computed default and is parsed as an
	 * expression.
	 */
	protected String getDefaultFilter(Field field, ExpressionEvaluator eval,
			AdhocDataStrategy strategy) {
		return null;
	}

	public Expression getDefaultFilterExpression(Field field,
			ExpressionEvaluator eval, AdhocDataStrategy strategy) {
		return getDefaultFilterExpression(field, eval, strategy, Collections.EMPTY_MAP);

	}

	@SuppressWarnings("unchecked")
	public Expression getDefaultFilterExpression(Field field,
			ExpressionEvaluator eval, AdhocDataStrategy strategy, Map<String, Object> queryParams) {
		// did the user configure a custom default filter?
		String filterString = getDefaultFilter(field, eval, strategy);
		// A custom filter that fails to parse is rethrown unchecked with the filter text and field
		// name.
		if (filterString != null) {
			try {
				return eval.parseExpression(filterString);
			} catch (DomELParsingException e) {
				throw new RuntimeException("error parsing default filter '"
						+ filterString + "' for field '" + field.getName()
						+ "'", e);
			}
		}

		Variable fieldVar = eval.getQuotedVariable(field.getName());
		Expression isAnyValueFilter = eval.getOperator("isAnyValue",
				new Expression[] { fieldVar });

		// Types are compared as class-name strings, such as "java.lang.String".
		if (field.getType().equals(String.class.getName())) {
			// various possible cases:
			// cardinality > max == don't pick values
			// cardinality <= max == select all current values

			try {
				// The first summary must be a Long distinct count. Any other result fails and is
				// wrapped by the catch below.
				long cardinality = (Long) strategy.getSummaries(field.getName(), 
						new AggregateCreator.Function[] {
								AggregateCreator.Function.DistinctCount }).get(
						0);
				// Example: with maxStringValues 100, 80 distinct values give isAnyValue and 150
				// use the template. Left unset at 0, only a field with no values gets isAnyValue.
				if (cardinality <= maxStringValues) {
					// this counts as leaving this value without a filter
					return isAnyValueFilter;
				} else {
					// don't pick current values. instead, use the configured filter template
					// with the placeholder replaced by this field
					Expression templateExpr = eval.parseExpression(filterTemplate);
					// Every "_field_" variable in the template becomes this field's variable.
					// filterTemplate must be set before a high-cardinality string field is
					// reached.
					return eval.replaceVariable(templateExpr, FIELD_PLACEHOLDER, fieldVar);
				}
			} catch (Exception e) {
				throw new RuntimeException("error getting field values for "
						+ field.getName(), e);
			}
		} else if (TypeUtil.isNumeric(field.getType()) // int, double, etc.
				|| TypeUtil.isDateType(field.getType())
				|| TypeUtil.isTimeType(field.getType())
				|| TypeUtil.isTimestampType(field.getType())) {
			// default filter is the full range between the lowest and highest
			// values of the field
			try {
				// get the lowest and greatest values from our current local set
				List<Object> values = strategy.getSummaries(field.getName(),
						new AggregateCreator.Function[] {
								AggregateCreator.Function.Lowest,
								AggregateCreator.Function.Highest });
				
				// This fallback needs the returned list to accept add(). It fills two equal
				// bounds: 0..0 for numbers, or the current moment for date, time and timestamp.
				if (values.size() == 0) {
					// no summaries available: fall back to placeholder bounds
					long time = (new Date()).getTime();					
					for (int i=0;i<2;i++) {
						if (TypeUtil.isNumeric(field.getType()))
							values.add(Integer.valueOf(0));						
						else if (TypeUtil.isDateType(field.getType()))
							values.add(new java.sql.Date(time));
						else if (TypeUtil.isTimeType(field.getType()))						
							values.add(new java.sql.Time(time));
						else if (TypeUtil.isTimestampType(field.getType()))		
							values.add(new java.sql.Timestamp(time));
					}
				}
				
				// Index 0 is the lowest value and index 1 the highest, in the order the functions
				// were requested.
				Expression startExpr = eval.getLiteral(values.get(0));
				Expression endExpr = eval.getLiteral(values.get(1));

				// Numbers and times filter with "in" over a range. Dates and timestamps use
				// betweenDates, where null bounds are replaced by now.
				if (TypeUtil.isTimeType(field.getType())
						|| TypeUtil.isNumeric(field.getType())) {
					// filter = any_field in range (val1 : val2)
					Range valueRange = eval.getExpressionFactory().getRange(startExpr, endExpr);
					Expression inRange = eval.getOperator("in", new Expression[] { fieldVar, valueRange });
					return inRange;
				} else {
					// filter = betweenDates(any_field, val1, val2)
					Operator betweenOperator = eval
							.getOperator("betweenDates", new Expression[] {});
					// Operands must be added in this order: field, start, end.
					betweenOperator.addOperand(fieldVar);
					betweenOperator.addOperand(getDefaultLiteralIfNull(eval, field, startExpr));
					betweenOperator.addOperand(getDefaultLiteralIfNull(eval, field, endExpr));
					return betweenOperator;
				}
			} catch (Exception e) {
				throw new RuntimeException("error getting field values for "
						+ field.getName(), e);
			}
		} else {
			// fall through
			return isAnyValueFilter;
		}
	}

	/**
	 * Keeps expr unless it is a NULL literal. The replacement is a Timestamp for timestamp fields,
	 * otherwise a java.util.Date, both set to now.
	 */
	private Expression getDefaultLiteralIfNull(ExpressionEvaluator eval, Field field, Expression expr) {
		if (!ObjectType.NULL.equals(expr.getObjectType()))
			return expr;
		Date now = new Date();
		return eval.getLiteral(TypeUtil.isTimestampType(field.getType()) 
				? new Timestamp(now.getTime()) : now);
	}
	
	public void fixOldDefaultFilters(SubFilter subfilter, CompiledQuery cq) throws Exception {
		ExpressionEvaluator eval = cq.getExpressionEvaluator();
		Expression filter = subfilter.getExpression(eval);
		
		// this isn't automagic because it can't be determined if someone actually wants a date range
		// vs. a proper default filter.
		
		boolean betweenDates = filter instanceof Operator 
			&& ((Operator) filter).getName().equals("isAnyValue");
		
		
	}	
		

	/**
	 * maximum number of string values before defaulting filter back to blank.
	 */
	public void setMaxStringValues(int maxStringValues) {
		// String fields whose distinct count is at or below this value get no filter. A negative
		// value sends every string field to the template.
		this.maxStringValues = maxStringValues;
	}

	public int getMaxStringValues() {
		return maxStringValues;
	}
	

	public String getFilterTemplate() {
		return filterTemplate;
	}

	public void setFilterTemplate(String filterTemplate) {
		this.filterTemplate = filterTemplate;
	}

	/**
	 * Looks the field up by name in the metadata and delegates to the field-based version.
	 */
	public Expression getDefaultFilterExpression(String fieldName, AdhocMetadata metadata, 
			AdhocDataStrategy strategy, Map<String, Object> queryParams) throws Exception {
		// The field found is passed on unchecked, together with the metadata's own field
		// evaluator.
		Field field = metadata.findField(fieldName);
		return getDefaultFilterExpression(field, metadata.getFieldExpressionEvaluator(), strategy, queryParams);
	}

	public Expression getDefaultFilterExpression(String dim, String child,
			AdhocMetadata metadata, AdhocDataStrategy strategy) throws Exception {
		// Always throws, since this class does not build dimension/child filters.
		throw new UnsupportedOperationException("dim/child filter only supported by OLAP currently");		
	}
	
}
