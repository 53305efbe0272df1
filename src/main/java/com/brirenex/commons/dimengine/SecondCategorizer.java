/*
 * Date and time categorizer named "second"; its truncate step zeroes only the millisecond field,
 * leaving the calendar at the start of its second.
 */
package com.brirenex.commons.dimengine;

import java.util.Calendar;

/**
 * Puts date and time values into seconds.
 */
public class SecondCategorizer extends AbstractDateTimeCategorizer {

    public static final String NAME = "second";

    public SecondCategorizer() {
        super(NAME);
    }

    @Override
    protected void truncate(Calendar calendar) {
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
