package com.brirenex.commons.dimengine;

import java.util.Calendar;

/**
 * Puts date and time values into days.
 */
public class DayCategorizer extends AbstractDateTimeCategorizer {

    public static final String NAME = "day";

    public DayCategorizer() {
        super(NAME);
    }

    @Override
    protected void truncate(Calendar calendar) {
        clearTime(calendar);
    }
}
