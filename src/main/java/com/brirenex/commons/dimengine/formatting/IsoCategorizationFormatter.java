/*
 * Formats crosstab categories as ISO text in one fixed time zone. Plain format hands each value to
 * the formatter the factory picks for its class. formatByCategorizer looks up the categorizer's
 * bucket pattern and prints Date values in it, in the held zone. Values that are not dates, or
 * that have no pattern, fall back to the factory.
 */
package com.brirenex.commons.dimengine.formatting;

import com.brirenex.commons.dimengine.Categorizer;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import java.util.Date;
import java.util.TimeZone;

/**
 * Formats crosstab categories in the ISO form of their categorizer, in one time zone.
 */
public class IsoCategorizationFormatter implements Formatter {

    private final FormatFactory formatFactory;
    private final TimeZone timeZone;

    public IsoCategorizationFormatter(FormatFactory formatFactory, TimeZone timeZone) {
        this.formatFactory = formatFactory;
        this.timeZone = timeZone;
    }

    public FormatFactory getFormatFactory() {
        return formatFactory;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String format(Object value) {
        return formatFactory.create(value).format(value);
    }

    /**
     * @return a date in the given joda-time pattern; other values in their ISO form
     */
    public String format(Object value, String pattern) {
        // A null value, a non-Date value or a missing pattern all take the factory path, so a null
        // pattern never reaches Joda-Time.
        if (!(value instanceof Date) || pattern == null) {
            return format(value);
        }
        // For an hour categorizer the pattern is yyyy-MM-dd'T'HH:mm:ssZZ, so the text ends with
        // the zone's offset written with a colon, such as +02:00.
        return DateTimeFormat.forPattern(pattern).withZone(DateTimeZone.forTimeZone(timeZone)).print(((Date) value).getTime());
    }

    @Override
    public String formatByCategorizer(Object value, Categorizer categorizer) {
        // No categorizer means no pattern, so the value falls back to the factory's class-based
        // form.
        String pattern = categorizer == null ? null : CategorizationFormatFactory.getPattern(categorizer.getName());
        return format(value, pattern);
    }
}
