/*
 * A timestamp literal that prints with milliseconds in its zone. Its static getFormat is the
 * yyyy-MM-dd HH:mm:ss.SSS format that TimestampLiteral uses for dotted text and for values with
 * nanoseconds.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.TimeZone;

/**
 * A date and time with milliseconds, written ts'yyyy-MM-dd HH:mm:ss.SSS'.
 */
public class TimestampWithMillisecondLiteral extends TimestampLiteral {
    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    public TimestampWithMillisecondLiteral(Timestamp timestamp, TimeZone timeZone) {
        super(timestamp, timeZone);
    }

    public static DateFormat getFormat(TimeZone tz) {
        return TimeLiteral.format(PATTERN, tz);
    }

    @Override
    protected DateFormat getInstanceFormat() {
        // Reads the zone through getTimeZone because the field is private to TimestampLiteral.
        return getFormat(getTimeZone());
    }
}
