/*
 * A time-of-day literal whose instance format includes milliseconds. Its static getFormat supplies
 * the HH:mm:ss.SSS format that TimeLiteral uses for dotted text and fractional values.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Time;
import java.text.DateFormat;
import java.util.TimeZone;

/**
 * A time of day with milliseconds, written t'HH:mm:ss.SSS'.
 */
public class TimeWithMillisecondLiteral extends TimeLiteral {
    public static final String PATTERN = "HH:mm:ss.SSS";

    public TimeWithMillisecondLiteral(Time time) {
        super(time);
    }

    /**
     * This hides TimeLiteral.getFormat rather than overriding it, because static calls bind to the
     * named class.
     */
    public static DateFormat getFormat(TimeZone tz) {
        return format(PATTERN, tz);
    }

    @Override
    protected DateFormat getInstanceFormat() {
        return getFormat(null);
    }
}
