/*
 * Turns a keyword for a relative date, such as the start of this quarter or the previous month, or
 * an explicit date, into a concrete Date. Each instance holds one validated keyword and its own
 * DateValueCalculator. The constructors check the keyword against a static list, then may push a
 * reference date, a format pattern and a locale into the calculator. getDate then maps the keyword
 * onto the matching calculator method. The static lists also let callers check a keyword before
 * they build an instance, and tell whole periods apart from single points in time.
 */
package com.brirenex.commons.semantic.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateValue implements Serializable {

    public static final String TODAY = "today";
    public static final String YESTERDAY = "yesterday";

    public static final String START_OF_THIS_WEEK = "startOfThisWeek";
    public static final String START_OF_THIS_MONTH = "startOfThisMonth";
    public static final String START_OF_THIS_QUARTER = "startOfThisQuarter";
    public static final String START_OF_THIS_YEAR = "startOfThisYear";

    public static final String START_OF_PREVIOUS_WEEK = "startOfPreviousWeek";
    public static final String START_OF_PREVIOUS_MONTH = "startOfPreviousMonth";
    public static final String START_OF_PREVIOUS_QUARTER = "startOfPreviousQuarter";
    public static final String START_OF_PREVIOUS_YEAR = "startOfPreviousYear";

    public static final String END_OF_PREVIOUS_WEEK = "endOfPreviousWeek";
    public static final String END_OF_PREVIOUS_MONTH = "endOfPreviousMonth";
    public static final String END_OF_PREVIOUS_QUARTER = "endOfPreviousQuarter";
    public static final String END_OF_PREVIOUS_YEAR = "endOfPreviousYear";

    public static final String THIS_WEEK = "thisWeek";
    public static final String THIS_MONTH = "thisMonth";
    public static final String THIS_QUARTER = "thisQuarter";
    public static final String THIS_YEAR = "thisYear";
    public static final String PREVIOUS_WEEK = "previousWeek";
    public static final String PREVIOUS_MONTH = "previousMonth";
    public static final String PREVIOUS_QUARTER = "previousQuarter";
    public static final String PREVIOUS_YEAR = "previousYear";
    public static final String OTHER_DATE = "otherDate";

    /**
     * One of the keyword constants above; the constructors reject any other string.
     */
    private String value;

    /**
     * Reference date; when non-null at construction it becomes the calculator's current date, so
     * every relative keyword is resolved from it rather than from the time of construction.
     */
    private Date otherDate;
    /**
     * Each instance owns its calculator, so pattern, locale and time zone changes made through
     * this object affect only this instance.
     */
    private DateValueCalculator calculator = new DateValueCalculator();

    /**
     * Every accepted keyword (23 entries); the constructor and containsDateValue both check
     * against it.
     */
    private static List valuesList = new ArrayList();
    /**
     * The eight whole-period keywords, whose getDate result differs for start and end.
     */
    private static List duringValues;
    /**
     * The fifteen keywords that name a single point or day: TODAY, YESTERDAY, the start and end
     * markers, and OTHER_DATE.
     */
    private static List rangeValues;

    static {
        valuesList.add(TODAY);
        valuesList.add(YESTERDAY);
        valuesList.add(START_OF_THIS_WEEK);
        valuesList.add(START_OF_THIS_MONTH);
        valuesList.add(START_OF_THIS_QUARTER);
        valuesList.add(START_OF_THIS_YEAR);
        valuesList.add(START_OF_PREVIOUS_WEEK);
        valuesList.add(START_OF_PREVIOUS_MONTH);
        valuesList.add(START_OF_PREVIOUS_QUARTER);
        valuesList.add(START_OF_PREVIOUS_YEAR);
        valuesList.add(END_OF_PREVIOUS_WEEK);
        valuesList.add(END_OF_PREVIOUS_MONTH);
        valuesList.add(END_OF_PREVIOUS_QUARTER);
        valuesList.add(END_OF_PREVIOUS_YEAR);
        valuesList.add(THIS_WEEK);
        valuesList.add(THIS_MONTH);
        valuesList.add(THIS_QUARTER);
        valuesList.add(THIS_YEAR);
        valuesList.add(PREVIOUS_WEEK);
        valuesList.add(PREVIOUS_MONTH);
        valuesList.add(PREVIOUS_QUARTER);
        valuesList.add(PREVIOUS_YEAR);
        valuesList.add(OTHER_DATE);

        duringValues = new ArrayList();
        duringValues.add(THIS_WEEK);
        duringValues.add(THIS_MONTH);
        duringValues.add(THIS_QUARTER);
        duringValues.add(THIS_YEAR);
        duringValues.add(PREVIOUS_WEEK);
        duringValues.add(PREVIOUS_MONTH);
        duringValues.add(PREVIOUS_QUARTER);
        duringValues.add(PREVIOUS_YEAR);

        rangeValues = new ArrayList();
        rangeValues.add(TODAY);
        rangeValues.add(YESTERDAY);
        rangeValues.add(START_OF_THIS_WEEK);
        rangeValues.add(START_OF_THIS_MONTH);
        rangeValues.add(START_OF_THIS_QUARTER);
        rangeValues.add(START_OF_THIS_YEAR);
        rangeValues.add(START_OF_PREVIOUS_WEEK);
        rangeValues.add(START_OF_PREVIOUS_MONTH);
        rangeValues.add(START_OF_PREVIOUS_QUARTER);
        rangeValues.add(START_OF_PREVIOUS_YEAR);
        rangeValues.add(END_OF_PREVIOUS_WEEK);
        rangeValues.add(END_OF_PREVIOUS_MONTH);
        rangeValues.add(END_OF_PREVIOUS_QUARTER);
        rangeValues.add(END_OF_PREVIOUS_YEAR);
        rangeValues.add(OTHER_DATE);
    }


    public DateValue(String value) {
        // ArrayList.contains compares with equals and the list holds no null, so a null or
        // misspelled keyword falls through to the exception.
        if (valuesList.contains(value)) {
            this.value = value;
            this.otherDate = null;
        } else {
            throw new IllegalArgumentException("incorrect date value.");
        }
    }

    /**
     * this(value) validates the keyword first, so an invalid keyword throws before otherDate is
     * stored.
     */
    public DateValue(String value, Date otherDate) {
        this(value);

        this.otherDate = otherDate;
        setCalculatorCurrentDate();
    }

    public DateValue(String value, Date otherDate,
                     String formatPattern, Locale locale) {

        // The reference date is applied before pattern and locale; those settings change how
        // calendars are built and how text is parsed, not the stored instant.
        this(value, otherDate);

        // A null time zone leaves the calculator's default zone in place.
        setCalculatorProperties(formatPattern, locale, null);
    }

    public DateValue(String value, String otherDate, String formatPattern,
                     String localeLang, String localeCountry, String localeVariant) {

        // The keyword is validated before any locale or parsing work is done.
        this(value);

        Locale locale;
        // The variant is used only when it is non-empty; both Locale constructors throw
        // NullPointerException if language or country is null.
        if (localeVariant != null && localeVariant.length() > 0) {
            locale = new Locale(localeLang, localeCountry, localeVariant);
        } else {
            locale = new Locale(localeLang, localeCountry);
        }

        // Pattern and locale must be set before parseDate, because parsing uses the calculator's
        // formatter. A null pattern keeps the calculator's default pattern.
        setCalculatorProperties(formatPattern, locale, null);

        // parseDate returns null when the text does not match the pattern, and the calculator's
        // current date is then left as it was.
        this.otherDate = calculator.parseDate(otherDate);

        setCalculatorCurrentDate();
    }

    public Date getOtherDate() {
        return otherDate;
    }

    public void setOtherDate(Date otherDate) {
        this.otherDate = otherDate;
    }

    /**
     * Pattern, locale and time zone are stored on the calculator, not on this object. The locale
     * decides which weekday begins THIS_WEEK, and the time zone decides where each day starts and
     * ends.
     */
    public String getFormatPattern() {
        return calculator.getFormatPattern();
    }

    public void setFormatPattern(String formatPattern) {
        calculator.setFormatPattern(formatPattern);
    }

    public Locale getLocale() {
        return calculator.getLocale();
    }
    public void setLocale(Locale locale) {
        calculator.setLocale(locale);
    }

    public TimeZone getTimeZone() {
        return calculator.getTimeZone();
    }

    public void setTimeZone(TimeZone tz) {
        calculator.setTimeZone(tz);
    }


    /**
     * For the whole-period keywords and TODAY or YESTERDAY, start picks the first or last instant
     * of the period; the START_OF_ and END_OF_ keywords ignore it. For example, THIS_MONTH with
     * start false returns the end of this month at 23:59:59.999.
     */
    public Date getDate(boolean start) {
        if (value.equals(TODAY)) {
            return (start ? calculator.getStartOfDay() : calculator.getEndOfDay());
        } else if (value.equals(YESTERDAY)) {
            return (start ? calculator.getStartOfYesterday() : calculator.getEndOfYesterday());
        } else if (value.equals(START_OF_THIS_WEEK)) {
            return calculator.getStartOfThisWeek();
        } else if (value.equals(START_OF_THIS_MONTH)) {
            return calculator.getStartOfThisMonth();
        } else if (value.equals(START_OF_THIS_QUARTER)) {
            return calculator.getStartOfThisQuarter();
        } else if (value.equals(START_OF_THIS_YEAR)) {
            return calculator.getStartOfThisYear();
        } else if (value.equals(START_OF_PREVIOUS_WEEK)) {
            return calculator.getStartOfPreviousWeek();
        } else if (value.equals(START_OF_PREVIOUS_MONTH)) {
            return calculator.getStartOfPreviousMonth();
        } else if (value.equals(START_OF_PREVIOUS_QUARTER)) {
            return calculator.getStartOfPreviousQuarter();
        } else if (value.equals(START_OF_PREVIOUS_YEAR)) {
            return calculator.getStartOfPreviousYear();
        } else if (value.equals(END_OF_PREVIOUS_WEEK)) {
            return calculator.getEndOfPreviousWeek();
        } else if (value.equals(END_OF_PREVIOUS_MONTH)) {
            return calculator.getEndOfPreviousMonth();
        } else if (value.equals(END_OF_PREVIOUS_QUARTER)) {
            return calculator.getEndOfPreviousQuarter();
        } else if (value.equals(END_OF_PREVIOUS_YEAR)) {
            return calculator.getEndOfPreviousYear();
        } else if (value.equals(THIS_WEEK)) {
            return (start ? calculator.getStartOfThisWeek() : calculator.getEndOfThisWeek());
        } else if (value.equals(THIS_MONTH)) {
            return (start ? calculator.getStartOfThisMonth() :  calculator.getEndOfThisMonth());
        } else if (value.equals(THIS_QUARTER)) {
            return (start ? calculator.getStartOfThisQuarter() : calculator.getEndOfThisQuarter());
        } else if (value.equals(THIS_YEAR)) {
            return (start ? calculator.getStartOfThisYear() : calculator.getEndOfThisYear());
        } else if (value.equals(PREVIOUS_WEEK)) {
            return (start ? calculator.getStartOfPreviousWeek() : calculator.getEndOfPreviousWeek());
        } else if (value.equals(PREVIOUS_MONTH)) {
            return (start ? calculator.getStartOfPreviousMonth() : calculator.getEndOfPreviousMonth());
        } else if (value.equals(PREVIOUS_QUARTER)) {
            return (start ? calculator.getStartOfPreviousQuarter() : calculator.getEndOfPreviousQuarter());
        } else if (value.equals(PREVIOUS_YEAR)) {
            return (start ? calculator.getStartOfPreviousYear() : calculator.getEndOfPreviousYear());
        } else {
            // Only OTHER_DATE reaches this branch. It gives the start or end of the calculator's
            // current day, which is otherDate when one was supplied at construction.
            return (start ? calculator.getStartOfDay() : calculator.getEndOfDay());
        }
    }

    /**
     * Same as getDate(true): the period start for whole-period keywords.
     */
    public Date getDate() {
        return getDate(true);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }

    public static boolean containsDateValue(String dateValue) {
        // Uses the same check as the constructor, so a caller can test a string here instead of
        // catching IllegalArgumentException.
        return valuesList.contains(dateValue);
    }

    /**
     * True only for the eight THIS_ and PREVIOUS_ period keywords; TODAY and YESTERDAY return
     * false even though getDate treats them as ranges.
     */
    public static boolean isDuringDateValue(String dateValue) {
        return duringValues.contains(dateValue);
    }

    /**
     * A null otherDate leaves the calculator's current date untouched.
     */
    private void setCalculatorCurrentDate() {
        if (otherDate != null) {
            calculator.setCurrentDate(otherDate);
        }
    }

    /**
     * Each null argument keeps the calculator's existing setting, so callers pass null for
     * anything they do not want to change.
     */
    private void setCalculatorProperties(String formatPattern, Locale locale, TimeZone timeZone) {

        if (locale != null) {
            calculator.setLocale(locale);
        }
        if (formatPattern != null) {
            calculator.setFormatPattern(formatPattern);
        }
        if (timeZone != null) {
            calculator.setTimeZone(timeZone);
        }
    }
    
    /**
     * Returns whether the two DateValue objects are equal. The equality is value based not identity based
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DateValue)) {
            return false;
        }

        final DateValue dateValue = (DateValue) o;

        // Compares the dates in a null-safe way: two nulls count as equal, and one null against a
        // date does not.
        if (otherDate != null ? !otherDate.equals(dateValue.otherDate) : dateValue.otherDate != null) {
            return false;
        }
        // The calculator's pattern, locale and time zone are not compared, so two values with the
        // same keyword and date are equal even under different formatting.
        if (!value.equals(dateValue.value)) {
            return false;
        }

        return true;
    }

     /**
      * The hashcode for the value object
      * 
      * @see java.lang.Object#hashCode()
      */
    public int hashCode() {
        int result;
        result = value.hashCode();
        // Combines the two fields compared in equals with the usual multiplier 31. A null date
        // adds 0, so equal objects always produce equal hash codes.
        result = 31 * result + (otherDate != null ? otherDate.hashCode() : 0);
        return result;
    }
}
