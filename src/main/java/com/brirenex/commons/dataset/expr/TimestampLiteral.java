/*
 * A date-and-time literal written with the ts prefix, carrying an optional time zone used both to
 * parse a string and to print the instance. Parsing picks one of three patterns by the text's
 * shape. Formatting picks one of two patterns by whether the value has nanoseconds. All formats
 * come fresh and strict from TimeLiteral.format.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.TimeZone;

/**
 * A date and time, written ts'yyyy-MM-dd HH:mm:ss' in the literal's time zone (the JVM zone when
 * none is given).
 */
public class TimestampLiteral extends FormattableLiteral {
    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Null means the JVM default zone, both in the string constructor and in getInstanceFormat.
     */
    private TimeZone timeZone;

    public TimestampLiteral(Timestamp timestamp) {
        this(timestamp, null);
    }

    public TimestampLiteral(Timestamp timestamp, TimeZone timeZone) {
        super(timestamp, ObjectType.TIMESTAMP);
        this.timeZone = timeZone;
    }

    public TimestampLiteral(String timestamp, TimeZone timeZone) {
        // Parses and stores with the same zone, so the printed text shows the time as written.
        this(parse(timestamp, timeZone), timeZone);
    }

    public static DateFormat getFormat(TimeZone tz) {
        return TimeLiteral.format(PATTERN, tz);
    }

    static String format(Timestamp ts, TimeZone tz) {
        // Tests nanos rather than millis, so any fractional second selects the .SSS pattern. For
        // example, nanos of 250000000 print as .250.
        return (ts.getNanos() == 0 ? getFormat(tz) : TimestampWithMillisecondLiteral.getFormat(tz)).format(ts);
    }

    /**
     * Accepts yyyy-MM-dd HH:mm:ss with optional .SSS, or a bare date (midnight).
     */
    static Timestamp parse(String text, TimeZone tz) {
        String t = text.trim();
        try {
            // A dot selects the millisecond pattern. Text with no colon is a bare date, parsed
            // with DateLiteral's pattern at midnight. Anything else uses yyyy-MM-dd HH:mm:ss.
            DateFormat f = t.indexOf('.') >= 0 ? TimestampWithMillisecondLiteral.getFormat(tz)
                    : t.indexOf(':') < 0 ? TimeLiteral.format(DateLiteral.PATTERN, tz) : getFormat(tz);
            // The parsed milliseconds carry over into the Timestamp's nanos.
            return new Timestamp(f.parse(t).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid timestamp " + text + ", expected " + PATTERN, e);
        }
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    protected String getPrefix() {
        return "ts";
    }

    protected DateFormat getInstanceFormat() {
        // Formats in the stored zone without milliseconds; the millisecond subclass overrides
        // this.
        return getFormat(timeZone);
    }
}
