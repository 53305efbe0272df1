/*
 * Shared helpers for the filter value providers: turning a raw field value into a value/label pair
 * for the client, reducing a filter column to its bare field name, and checking whether a column's
 * field type is numeric. formatFieldValue is overloaded for two engine types with the same branch
 * order; only the timestamp conversion call differs. mapFieldName tries the strategy's expression
 * parser first and falls back to splitting on dots.
 */
package com.brirenex.ji.adhoc.action.filters;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdhocFilterUtils {

	protected static final Log log = LogFactory.getLog(AdhocStringFilterValuesProviderImpl.class);

	/**
	 * The entry's key is the formatted value and its value is the label; only null input gets a
	 * label ("~NULL~"/"[Null]"), so callers fall back to the key otherwise.
	 */
	public static Map.Entry<String, String> formatFieldValue(Object fieldValueObject, InteractiveDataLayoutEngine engine, TimeZone clientTimeZone) {
		String value = null;
		String label = null;

		// Timestamps and times are converted to the client's time zone
		if (fieldValueObject instanceof Timestamp) {
			value = engine.timestampToTimeZone((java.sql.Timestamp)fieldValueObject, clientTimeZone);
		} else if (fieldValueObject instanceof java.sql.Time) {
			value = engine.timeToTimeZone((java.sql.Time)fieldValueObject, clientTimeZone);
		} else if (fieldValueObject instanceof Date) {
			// Reached only by Date values that are neither Timestamp nor Time, since both subclass
			// java.util.Date and must be caught first to get the client time zone conversion.
			value = engine.formatDate((Date)fieldValueObject);
		} else if (fieldValueObject instanceof Number) {
			value = engine.geti18nDecimalForm((Number)(fieldValueObject));
		} else if (fieldValueObject == null) {
			value = "~NULL~";
			label = "[Null]";
		}
		else {
			value = fieldValueObject.toString();
		}

		return new AbstractMap.SimpleEntry<>(value, label);
	}

	/**
	 * The same formatting with a classic engine, whose timestamp conversion is dateToTimeZone.
	 */
	public static Map.Entry<String, String> formatFieldValue(Object fieldValueObject, com.brirenex.ji.adhoc.InteractiveDataLayoutEngine engine, TimeZone clientTimeZone) {
		String value = null;
		String label = null;

		// Branch order matters here for the same reason: Timestamp and Time must be tested before
		// Date.
		if (fieldValueObject instanceof Timestamp) {
			value = engine.dateToTimeZone((java.sql.Timestamp)fieldValueObject, clientTimeZone);
		} else if (fieldValueObject instanceof java.sql.Time) {
			value = engine.timeToTimeZone((java.sql.Time)fieldValueObject, clientTimeZone);
		} else if (fieldValueObject instanceof Date) {
			value = engine.formatDate((Date)fieldValueObject);
		} else if (fieldValueObject instanceof Number) {
			value = engine.geti18nDecimalForm((Number)(fieldValueObject));
		} else if (fieldValueObject == null) {
			value = "~NULL~";
			label = "[Null]";
		}
		else {
			value = fieldValueObject.toString();
		}

		return new AbstractMap.SimpleEntry<>(value, label);
	}

	public static String mapFieldName(String filterColumn, AdhocDataStrategy strategy) {
		try {
			// Any parse failure is logged at debug level and swallowed, so the regex fallback
			// below always runs in that case.
			Expression parsed = strategy.getExpressionEvaluator().parseExpression(filterColumn);
			if (parsed instanceof Variable) {
				return ((Variable) parsed).getName();
			}
		} catch (Exception ex) {
			log.debug("Fail to parse the variable name from expression using expression evaluator.  Fall back to original parsing logic");
		}

		// Grab the field's canonical name. 
		Pattern pattern = Pattern.compile("[^.]+$"); // Grab everything after the last dot-delimiter.
		Matcher matcher = pattern.matcher(filterColumn);
		// For "sales.region.name" the match is "name"; for "a.b." or an empty string nothing
		// matches and the input is returned unchanged.
		if (matcher.find())
		{
			return matcher.group();
		}    

		// Nothing follows the last dot; just return the original string.
		return filterColumn;
	}

	public static boolean isNumericField(String filterColumn, AdhocState state) {
		// The column is resolved through the state's field manager, and its declared type decides
		// numeric handling.
		return TypeUtil.isNumeric(state.getFieldManager().findField(filterColumn).getType());
	}

}
