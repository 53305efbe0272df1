/*
 * Shared base for the filter time zone transformers. It holds the source and target zones, the
 * evaluator, the metadata used to resolve variables to fields, and the time zone transformer. It
 * converts time, timestamp and absolute date strings between the two zones. Subclasses walk an
 * expression and record the current field type in the nested context before converting literals.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter.transformer;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;
import com.brirenex.jasperserver.dto.adhoc.query.el.adapters.DomELCommonSimpleDateFormats;

import java.util.TimeZone;
import java.util.regex.Matcher;

public abstract class BaseFilterDateTimeTransformer {
	protected TimeZone from;
	protected TimeZone to;
	protected ExpressionEvaluator evaluator;
	protected TimeZoneTransformer timeZoneTransformer;
	private AdhocMetadata metadata;

	BaseFilterDateTimeTransformer() {}

	public BaseFilterDateTimeTransformer(ExpressionEvaluator evaluator, AdhocMetadata metadata, TimeZone from, TimeZone to, TimeZoneTransformer timeZoneTransformer) {
		this.evaluator = evaluator;
		this.metadata = metadata;
		this.from = from;
		this.to = to;
		this.timeZoneTransformer = timeZoneTransformer;
	}

	/**
	 * Chooses the pattern from the type, testing timestamp first, then time, then date. Relative
	 * date strings and any other type, including null, are returned unchanged.
	 */
	protected String transformTimeAndTimestampString(String value, String type) {

		String pattern = null;
		if (TypeUtil.isTimestampType(type)) {
			pattern = "yyyy-MM-dd HH:mm:ss";
		} else if (TypeUtil.isTimeType(type)) {
			pattern = "HH:mm:ss";
		} else if (TypeUtil.isDateType(type) && !isRelativeDate(value)) {
			pattern = "yyyy-MM-dd";
		}

		if (pattern != null) {
			return timeZoneTransformer.toTimeZone(value, pattern, from, to);
		} else {
			return value;
		}
	}

	/**
	 * The full variable name is the key looked up in the metadata.
	 */
	protected Field getField(Variable variable) {
		String name = variable.getFullName();
		return metadata.findField(name);
	}

	/**
	 * Uses find, so a match anywhere in the string counts as relative.
	 */
	protected boolean isRelativeDate(String date) {
		Matcher relativeDateMatcher = DomELCommonSimpleDateFormats.DATE_RANGE_PATTERN.matcher(date);
		return relativeDateMatcher.find();
	}

	class BaseTimeZoneTransformerContext {
		String type;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

}
