/*
 * Puts dates into weekday buckets by overriding categorize outright, so the inherited truncate
 * path never runs and each category is an Integer rather than a date.
 */
package com.brirenex.commons.dimengine;

import java.util.Calendar;

/**
 * Puts dates into the day of the week they fall on (1 = Sunday .. 7 = Saturday).
 */
public class DayOfWeekCategorizer extends AbstractDateTimeCategorizer {

    public static final String NAME = "day_of_week";

    public DayOfWeekCategorizer() {
        super(NAME);
    }

    @Override
    public Object categorize(Object value) {
        if (!(value instanceof java.util.Date)) {
            return value;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((java.util.Date) value);
        // Read in the default time zone of Calendar.getInstance, so one instant can land on
        // different weekdays.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    @Override
    protected void truncate(Calendar calendar) {
    }
}
