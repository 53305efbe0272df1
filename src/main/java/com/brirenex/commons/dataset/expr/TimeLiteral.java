/*
 * A time-of-day literal written with the t prefix. Parsing picks HH:mm:ss or the millisecond
 * pattern by whether the text has a dot. Formatting picks by whether the value has a millisecond
 * part. Both build a fresh strict SimpleDateFormat per call through format(pattern, tz), which the
 * timestamp literals reuse.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * A time of day, written t'HH:mm:ss'.
 */
public class TimeLiteral extends FormattableLiteral {
    public static final String PATTERN = "HH:mm:ss";

    public TimeLiteral(Time time) {
        super(time, ObjectType.TIME);
    }

    public TimeLiteral(String time) {
        // Parses in the JVM default zone, since tz is null.
        this(parse(time, null));
    }

    public static DateFormat getFormat(TimeZone tz) {
        return format(PATTERN, tz);
    }

    static DateFormat format(String pattern, TimeZone tz) {
        // A new instance per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields such as 25:00:00 instead of rolling them
        // over.
        f.setLenient(false);
        // A null zone keeps the JVM default zone.
        if (tz != null) f.setTimeZone(tz);
        return f;
    }

    /**
     * With milliseconds when the value has any.
     */
    static String format(Time time, TimeZone tz) {
        // Zero remainder means no fractional second, so 12:30:00.000 prints as 12:30:00 and
        // 12:30:00.250 prints with .250.
        return (time.getTime() % 1000 == 0 ? getFormat(tz) : TimeWithMillisecondLiteral.getFormat(tz)).format(time);
    }

    /**
     * Accepts HH:mm:ss with optional .SSS.
     */
    static Time parse(String text, TimeZone tz) {
        // Whitespace is trimmed before parsing, but the error message shows the text as given.
        String t = text.trim();
        try {
            // A dot selects HH:mm:ss.SSS; otherwise HH:mm:ss is used.
            return new Time((t.indexOf('.') >= 0 ? TimeWithMillisecondLiteral.getFormat(tz) : getFormat(tz)).parse(t).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid time " + text + ", expected " + PATTERN, e);
        }
    }

    protected String getPrefix() {
        return "t";
    }

    protected DateFormat getInstanceFormat() {
        // Instances print with the plain pattern in the JVM default zone; the millisecond subclass
        // overrides this.
        return getFormat(null);
    }
}
