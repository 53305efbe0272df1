package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.Variable;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * A categorizer putting date, time and timestamp values into buckets: the value is cut down to
 * the fields the bucket keeps, the others are cleared.
 */
public abstract class AbstractDateTimeCategorizer implements Categorizer {

    private final String name;
    private boolean defaultCategorizer;

    protected AbstractDateTimeCategorizer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return "adh.categorizer." + name;
    }

    public boolean isDefault() {
        return defaultCategorizer;
    }

    public void setDefault(boolean defaultCategorizer) {
        this.defaultCategorizer = defaultCategorizer;
    }

    public boolean isDateTimeBucketCategorizer() {
        return true;
    }


    /**
     * Clears the calendar fields below the bucket.
     */
    protected abstract void truncate(Calendar calendar);

    public Object categorize(Object value) {
        if (!(value instanceof Date)) {
            return value;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) value);
        truncate(calendar);
        long millis = calendar.getTimeInMillis();
        if (value instanceof Timestamp) {
            return new Timestamp(millis);
        }
        if (value instanceof Time) {
            return new Time(millis);
        }
        if (value instanceof java.sql.Date) {
            return new java.sql.Date(millis);
        }
        return new Date(millis);
    }

    /**
     * @return the DomEL expression to group a field by when the grouping is pushed to the data
     * source: the field itself, its values are put into buckets when the crosstab is built
     */
    public String getGroupByExpression(ExpressionFactory factory, String fieldName) {
        return new Variable(fieldName).getFullName(Variable.QuoteType.DOUBLE_QUOTES);
    }

    protected static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public String toString() {
        return name;
    }
}
