/*
 * Supplies the truncation step for hourly categories under the name "hour": minutes, seconds and
 * milliseconds are zeroed, so 10:47:12.300 becomes 10:00:00.000.
 */
package com.brirenex.commons.dimengine;

import java.util.Calendar;

/**
 * Puts date and time values into hours.
 */
public class HourCategorizer extends AbstractDateTimeCategorizer {

    public static final String NAME = "hour";

    public HourCategorizer() {
        super(NAME);
    }

    @Override
    protected void truncate(Calendar calendar) {
        // The hour and larger fields stay as they are, so values within one clock hour of one day
        // end up with the same fields.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
