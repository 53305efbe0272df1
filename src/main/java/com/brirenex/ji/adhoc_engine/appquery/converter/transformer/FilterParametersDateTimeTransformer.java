/*
 * Converts filter parameter values between two time zones. Without an expression, each value is
 * converted by its runtime class alone. With one, the expression is walked, and each variable that
 * names no field is treated as a parameter and converted using the type of the last field variable
 * seen in the same operator. Parameters never met in the expression are then converted by class
 * alone and merged in, so every input key appears in the result.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter.transformer;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.types.date.FixedTimestamp;

import org.joda.time.LocalDate;

public class FilterParametersDateTimeTransformer extends BaseFilterDateTimeTransformer {

	FilterParametersDateTimeTransformer() {}

	public FilterParametersDateTimeTransformer(ExpressionEvaluator evaluator, AdhocMetadata metadata, TimeZone from, TimeZone to, TimeZoneTransformer timeZoneTransformer) {
		super(evaluator, metadata, from, to, timeZoneTransformer);
	}

	public Map<String, Object> transform(Map<String, Object> parameters) {

		// Builds a new map, leaving the input map unchanged; null values stay null.
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			result.put(entry.getKey(), transformParameter(entry.getValue(), null));
		}
		return result;
	}

	public Map<String, Object> transform(final Map<String, Object> parameters, Expression expression) {

		if (parameters == null) {
			return null;
		}
		if (expression == null) {
			return transform(parameters);
		}
		BaseTimeZoneTransformerContext context = new BaseTimeZoneTransformerContext();
		final Map<String, Object> result = new HashMap<String, Object>();
		ExpressionTransformerImpl transformer = new ExpressionTransformerImpl(evaluator) {

			@Override
			protected Expression get(Operator expr) {
				Expression result = super.get(expr);
				// Clearing after each operator keeps one comparison's field type from applying to
				// parameters in the next.
				context.setType(null);
				return result;
			}

			@Override
			protected Expression getVariable(Variable var) {
				Field field = FilterParametersDateTimeTransformer.this.getField(var);
				if (field != null) {
					context.setType(field.getType());
				} else if (field == null) {
					Object value = FilterParametersDateTimeTransformer.this.transformParameter(parameters.get(var.getName()), context.getType());
					result.put(var.getName(), value);
				}
				return var;
			}
		};

		transformer.get(expression);

		return transformNotQueryParameters(parameters, result);
	}

	private Map<String, Object> transformNotQueryParameters(final Map<String, Object> parameters, final Map<String, Object> result) {
		// Guava returns a live filtered view of the parameters that excludes every key already
		// converted through the expression.
		Map<String, Object> notQueryParameters = Maps.filterKeys(parameters, new Predicate<String>() {
			@Override
			public boolean apply(String key) {
				return !result.containsKey(key);
			}
		});

		result.putAll(transform(notQueryParameters));
		return result;
	}

	private Object transformParameter(final Object value, String type) {
		if (value == null) {
			return value;
		}

		if (value instanceof String) {
			// An absolute date string becomes a Date at midnight in the JVM default zone, with no
			// zone shift. For example, 2021-03-05 gives midnight of that day.
			if (TypeUtil.isDateType(type) && !isRelativeDate((String) value)) {
				LocalDate dateTime = new LocalDate(value);
				return dateTime.toDate();
			} else {
				return transformTimeAndTimestampString((String) value, type);
			}
		} else if (value instanceof Time) {
			return new Time(timeZoneTransformer.toTimeZone((Time) value, from, to).getTime());
		} else if (value instanceof Timestamp) {
			return new Timestamp(timeZoneTransformer.toTimeZone((Timestamp) value, from, to).getTime());
		} else if (value instanceof FixedTimestamp) {
			// A FixedTimestamp is rebuilt from its shifted start.
			Timestamp shifted = new Timestamp(timeZoneTransformer.toTimeZone(((FixedTimestamp) value).getStart(), from, to).getTime());
			return new FixedTimestamp(shifted);
		}
		return value;
	}
}
