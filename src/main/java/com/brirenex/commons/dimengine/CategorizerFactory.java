package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.TypeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows the categorizers available for each field type: dates go into years, quarters, months or
 * days; timestamps also into hours, minutes and seconds; times into hours, minutes or seconds of
 * the day. Other types keep their values as they are.
 */
public class CategorizerFactory {

    public static final String TYPE_DATE = "date";
    public static final String TYPE_TIMESTAMP = "timestamp";
    public static final String TYPE_TIME = "time";
    public static final String TYPE_OTHER = "other";

    public static final String NONE = "none";
    public static final String DISCRIMINATOR_SUFFIX = DefaultCategorizerWithDiscriminator.SUFFIX;

    private final Map<String, List<Categorizer>> typeMap = new LinkedHashMap<String, List<Categorizer>>();

    public CategorizerFactory() {
        List<Categorizer> date = new ArrayList<Categorizer>();
        date.add(new CalendarCategorizer("year", Calendar.MONTH, Calendar.DAY_OF_MONTH));
        date.add(new CalendarCategorizer("quarter", Calendar.DAY_OF_MONTH));
        date.add(new CalendarCategorizer("month", Calendar.DAY_OF_MONTH));
        DayCategorizer day = new DayCategorizer();
        day.setDefault(true);
        date.add(day);
        typeMap.put(TYPE_DATE, date);

        List<Categorizer> timestamp = new ArrayList<Categorizer>(date);
        timestamp.add(new HourCategorizer());
        timestamp.add(new MinuteCategorizer());
        timestamp.add(new SecondCategorizer());
        typeMap.put(TYPE_TIMESTAMP, timestamp);

        List<Categorizer> time = new ArrayList<Categorizer>();
        time.add(new TimeOfDayCategorizer("hour_by_day", Calendar.MINUTE));
        time.add(new TimeOfDayCategorizer("minute_by_day", Calendar.SECOND));
        time.add(new TimeOfDayCategorizer("second_by_day", Calendar.MILLISECOND));
        TimeCategorizer timeCategorizer = new TimeCategorizer();
        timeCategorizer.setDefault(true);
        time.add(timeCategorizer);
        typeMap.put(TYPE_TIME, time);

        List<Categorizer> other = new ArrayList<Categorizer>();
        other.add(new ValueCategorizer());
        typeMap.put(TYPE_OTHER, other);

        for (List<Categorizer> list : new ArrayList<List<Categorizer>>(typeMap.values())) {
            for (Categorizer c : new ArrayList<Categorizer>(list)) {
                if (c.isDateTimeBucketCategorizer()) {
                    list.add(new DefaultCategorizerWithDiscriminator(c));
                }
            }
        }
    }

    /**
     * @return the kind of categorizers a java type takes: date, timestamp, time or other
     */
    public static String getCategorizerType(String javaType) {
        if (javaType == null) {
            return TYPE_OTHER;
        }
        if (TypeUtil.isTimestampType(javaType)) {
            return TYPE_TIMESTAMP;
        }
        if (TypeUtil.isTimeType(javaType)) {
            return TYPE_TIME;
        }
        if (TypeUtil.isDateType(javaType)) {
            return TYPE_DATE;
        }
        return TYPE_OTHER;
    }

    public Map<String, List<Categorizer>> getTypeMap() {
        return typeMap;
    }

    /**
     * @return the categorizers the java type takes (including the variants with discriminator)
     */
    public List<Categorizer> getAvailableCategorizers(String javaType) {
        return typeMap.get(getCategorizerType(javaType));
    }

    /**
     * @return the named categorizer for the java type, the default one when the name is null, or
     * null when the type takes no categorizer of that name
     */
    public Categorizer getCategorizer(String javaType, String name) {
        if (name == null) {
            return getDefaultCategorizer(javaType);
        }
        for (Categorizer c : getAvailableCategorizers(javaType)) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    public Categorizer getDefaultCategorizer(String javaType) {
        for (Categorizer c : getAvailableCategorizers(javaType)) {
            if (c.isDefault()) {
                return c;
            }
        }
        return null;
    }

    /**
     * Keeps the calendar fields above the given ones; quarters keep the first month of the quarter.
     */
    static class CalendarCategorizer extends AbstractDateTimeCategorizer {
        private final int[] clearedFields;

        CalendarCategorizer(String name, int... clearedFields) {
            super(name);
            this.clearedFields = clearedFields;
        }

        @Override
        protected void truncate(Calendar calendar) {
            if ("quarter".equals(getName())) {
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / 3 * 3);
            }
            for (int field : clearedFields) {
                calendar.set(field, field == Calendar.DAY_OF_MONTH ? 1 : 0);
            }
            clearTime(calendar);
        }
    }

    /**
     * Keeps the time of day down to the bucket, dropping the date.
     */
    static class TimeOfDayCategorizer extends AbstractDateTimeCategorizer {
        private final int firstClearedField;

        TimeOfDayCategorizer(String name, int firstClearedField) {
            super(name);
            this.firstClearedField = firstClearedField;
        }

        @Override
        protected void truncate(Calendar calendar) {
            calendar.set(1970, Calendar.JANUARY, 1);
            int[] fields = {Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
            boolean clear = false;
            for (int field : fields) {
                clear |= field == firstClearedField;
                if (clear) {
                    calendar.set(field, 0);
                }
            }
        }
    }

    /**
     * Every value is its own category.
     */
    static class ValueCategorizer implements Categorizer {
        public String getName() {
            return NONE;
        }

        public String getLabel() {
            return "adh.categorizer." + NONE;
        }

        public boolean isDefault() {
            return true;
        }

        public boolean isDateTimeBucketCategorizer() {
            return false;
        }

        public Object categorize(Object value) {
            return value;
        }
    }
}
