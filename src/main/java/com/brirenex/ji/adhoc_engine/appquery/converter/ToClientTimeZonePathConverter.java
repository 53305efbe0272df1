/*
 * Fills in the to-client hooks of the abstract path converter. A path value string is parsed as a
 * date-time and shifted to the client time zone by the shared transformer. It is then formatted
 * back with the ISO categorization formatter, using the pattern chosen for the categorizer.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;
import com.brirenex.jasperserver.war.util.DateTimeUtil;

import java.util.Date;

public class ToClientTimeZonePathConverter extends AbstractPathConverter {

	public ToClientTimeZonePathConverter(TimeZoneTransformer timeZoneTransformer, CategorizationFormatFactory categorizationFormatFactory) {
		super(timeZoneTransformer, categorizationFormatFactory);
	}

	@Override
	protected Date stringToDate(String value, String categorizerName) {
		// Parsing ignores the categorizer name, so every incoming value must be in the form
		// DateTimeUtil accepts.
		return DateTimeUtil.parseDateTime(value);
	}

	@Override
	protected String dateTransformer(Date value, String categorizerName) {
		// The categorizer name picks the output pattern, so the same date renders differently for
		// each categorizer.
		String pattern = CategorizationFormatFactory.getPattern(categorizerName);
		return categorizationFormatFactory.getIsoCategorizationFormatter().format(value, pattern);
	}

	@Override
	protected Date timezoneTransformer(Date toTransformValue) {
		return timeZoneTransformer.toClientTimezone(toTransformValue);
	}

}
