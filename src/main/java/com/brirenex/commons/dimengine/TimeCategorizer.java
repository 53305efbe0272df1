package com.brirenex.commons.dimengine;

import java.util.Calendar;

/**
 * Keeps the full time value: every distinct time is its own category.
 */
public class TimeCategorizer extends AbstractDateTimeCategorizer {

    public static final String NAME = "time";

    public TimeCategorizer() {
        super(NAME);
    }

    @Override
    public boolean isDateTimeBucketCategorizer() {
        return false;
    }

    @Override
    protected void truncate(Calendar calendar) {
    }
}
