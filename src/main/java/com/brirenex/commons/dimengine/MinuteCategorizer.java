/*
 * Puts date-time values into minute buckets by way of the truncate hook below.
 */
package com.brirenex.commons.dimengine;

import java.util.Calendar;

/**
 * Puts date and time values into minutes.
 */
public class MinuteCategorizer extends AbstractDateTimeCategorizer {

    public static final String NAME = "minute";

    public MinuteCategorizer() {
        super(NAME);
    }

    @Override
    protected void truncate(Calendar calendar) {
        // Clearing both fields turns 10:42:37.512 into 10:42:00.000, while the hour and date stay
        // as they were.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
