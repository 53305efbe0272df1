/*
 * Fills in the to-server hooks of the path converter. A client path string is parsed with the
 * categorizer's pattern stripped of its time zone part. It is then shifted to the server time zone
 * and written back as a plain yyyy-MM-dd date. Quarter values are parsed by hand.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;

import java.util.Date;

import org.joda.time.LocalDate;

public class ToServerTimeZonePathConverter extends AbstractPathConverter {

	public ToServerTimeZonePathConverter(TimeZoneTransformer timeZoneTransformer, CategorizationFormatFactory categorizationFormatFactory) {
		super(timeZoneTransformer, categorizationFormatFactory);
	}

	@Override
	protected Date stringToDate(String value, String categorizerName) throws Exception {
		String pattern = CategorizationFormatFactory.getPatternWithoutTimezone(categorizerName);
		// Quarter patterns are handled by parseQuarter rather than by the default formatter.
		if (pattern.equals("yyyy-Q")) {
			return parseQuarter(value);
		}
		return getDefaultFormatter(pattern).parse(value);
	}

	@Override
	public String dateTransformer(Date value, String categorizerName) {
		// Output always has day precision whatever the categorizer, so the time of day is dropped.
		return getDefaultFormatter("yyyy-MM-dd").format(value);
	}

	@Override
	protected Date timezoneTransformer(Date toTransformValue) {
		return timeZoneTransformer.toServerTimeZone(toTransformValue);
	}

	private Date parseQuarter(String value) {
		String[] yearAndQuarter = value.split("-Q");
		int year = Integer.parseInt(yearAndQuarter[0]);
		int quarter = Integer.parseInt(yearAndQuarter[1]);
		// Maps a quarter to its first month: Q1 gives 1, Q2 gives 4, and Q4 gives 3*4-2 = 10.
		int numberOfMonth = quarter * 3 - 2;
		// Today's date only seeds the LocalDate; year, month and day 1 then replace it. For
		// example, 2020-Q2 gives midnight of 2020-04-01 in the JVM default zone.
		return new LocalDate().withYear(year).withMonthOfYear(numberOfMonth).withDayOfMonth(1).toDateTimeAtStartOfDay().toDate();
	}

}
