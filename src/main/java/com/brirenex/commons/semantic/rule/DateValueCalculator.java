package com.brirenex.commons.semantic.rule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Computes day, week, month, quarter and year boundaries relative to currentDate, in the
 * configured time zone and locale. Start boundaries carry millisecond 1 and end boundaries
 * 23:59:59.999, as set by setStartOfDay and setEndOfDay.
 */
public class DateValueCalculator {

    public static boolean isLeapYear(int year) {
        boolean isLeapYear = false;
        if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
            isLeapYear = true;
        }
        return isLeapYear;
    }

    /**
     * The month is 0-based, as in Calendar.MONTH; for example, getDays(1, 2024) is 29. A month
     * outside 0..11 throws ArrayIndexOutOfBoundsException.
     */
    public static int getDays(int month, int year) {
        final int [] days = new int[12];
        days[0] = 31;
        days[1] = isLeapYear(year) ? 29 : 28;
        days[2] = 31;
        days[3] = 30;
        days[4] = 31;
        days[5] = 30;
        days[6] = 31;
        days[7] = 31;
        days[8] = 30;
        days[9] = 31;
        days[10] = 30;
        days[11] = 31;
        return days[month];
    }

    private Locale locale = Locale.US;
    private String pattern = "MMM dd yyyy";
    private TimeZone tz = TimeZone.getDefault();

    private Date startOfYear = null;
    
    private Date currentDate = new Date(2001, 1, 11);
    private SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);


    /**
     * Now is taken at construction, and with no start of year set, years begin on 1 January.
     */
    public DateValueCalculator() {
        this.startOfYear = null;
        this.currentDate = new Date();
    }

    public DateValueCalculator(Date startOfYear, Date currentDate) {
        this.startOfYear = startOfYear;
        this.currentDate = currentDate;
    }

    /**
     * Gets the current date.
     * 
     * @return The current date
     */
    public Date getCurrentDate() {
        return currentDate;
    }

    /**
     * Sets the current date, used by all date calculations.
     * 
     * @param currentDate the current date value.
     */
    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * Returns the actual start of the year
     * 
     * @return the start of year
     */
    public Date getStartOfYear() {
        return startOfYear;
    }

    /**
     * Sets the start of year record.
     * @param startOfYear the start of year date (typically this value has h:m:s values set to 0).
     */
    public void setStartOfYear(Date startOfYear) {
        // The given date is snapped to the start of its day before being stored.
        final GregorianCalendar soy = new GregorianCalendar(tz, locale);
        soy.setTime(startOfYear);
        setStartOfDay(soy);
        this.startOfYear = soy.getTime();
    }

    /**
     * Gets the current locale.
     * 
     * @return The current locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Set the current locale for the date format.
     * @param locale the current locate
     */
    public void setLocale(Locale locale) {
        this.locale =  locale;
        // The formatter is rebuilt so that formatDate and parseDate use the new locale.
        this.formatter = new SimpleDateFormat(pattern, this.locale);
        this.formatter.setTimeZone(tz);
    }

    /**
     * Gets the default formatting pattern for other dates. Note that the formatting pattern (at least the default one)
     * may cause the same date values to be formatted differently. 
     * 
     * @return the date format pattern
     */
    public String getFormatPattern() {
        return pattern;
    }

    /**
     * Sets the default formatting pattern.
     * @param pattern a formatting pattern supported by the {@link java.text.SimpleDateFormat} class.
     */
    public void setFormatPattern(String pattern) {
        this.pattern = pattern;
        this.formatter = new SimpleDateFormat(this.pattern, locale);
        this.formatter.setTimeZone(tz);
    }

    /**
     * Gets the Time zone currently used.
     * @return the current time zone
     */
    public TimeZone getTimeZone() {
        return tz;
    }

    /**
     * Sets the Time zone.
     * @param tz the time zone to use.
     */
    public void setTimeZone(TimeZone tz) {
        this.tz = tz;
        this.formatter.setTimeZone(tz);
    }


    /**
     * Return the gregorian calendar instance properly initialized with the tz and locale.
     * @param date the initialize date.
     * @return the GregorianCalendar properly initialized with date, locale and time zone
     */
    public GregorianCalendar getGregorianCalendar(Date date) {
        // The locale fixes the first day of the week used by the week boundaries. The time zone
        // decides where each day begins and ends.
        final GregorianCalendar gc = new GregorianCalendar(tz, locale);
        gc.setTime(date);
        return gc;
    }

    /**
     * Returns today's start of the date for this current locale and time zone.
     *  
     * @return The TODAY Date with h:m:s values set to 0.
     */
    public Date getStartOfDay() {
        final GregorianCalendar res = getGregorianCalendar(currentDate);
        setStartOfDay(res);
        return res.getTime();
    }

    /**
     * Returns today's end of the date for this current locale and time zone.
     *
     * @return The TODAY Date with h:m:s values set to 23:59:59.999
     */
    public Date getEndOfDay() {
        final GregorianCalendar res = getGregorianCalendar(currentDate);
        setEndOfDay(res);
        return res.getTime();
    }

    /**
     * Get the previous day's start of the day for this current locale and time zone.
     *
     * @return The YESTERDAY's Date with h:m:s values set to 0
     */
    public Date getStartOfYesterday() {
        // This steps back one calendar day from today's start, not 24 hours, so the time fields
        // stay 00:00:00.001.
        final GregorianCalendar res = getGregorianCalendar(getStartOfDay());
        res.add(Calendar.DAY_OF_MONTH, -1);
        return res.getTime();
    }

    /**
     * Get the previous day's end of the day for this current locale and time zone.
     *
     * @return The YESTERDAY's Date with h:m:s values set to 23:59:59.999
     */
    public Date getEndOfYesterday() {
        final GregorianCalendar res = getGregorianCalendar(getEndOfDay());
            res.add(Calendar.DAY_OF_MONTH, -1);
        return res.getTime();
    }

    /**
     * Returns the start of this week for this current locale and time zone.
     *
     * @return The START OF THIS WEEK Date with h:m:s values set to 0
     */
    public Date getStartOfThisWeek() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfDay());

        // days elapsed since the locale's first day of the week
        final int offset = (res.get(Calendar.DAY_OF_WEEK) - res.getFirstDayOfWeek() + 7) % 7;
        // Example: with Locale.US (first day SUNDAY=1), a Wednesday (4) on the 10th gives an
        // offset of 3 and a day of 7. If the offset exceeds the day of the month, the day goes to
        // 0 or below, and the lenient calendar rolls back into the previous month.
        final int day = res.get(Calendar.DAY_OF_MONTH) - offset;
        res.set(Calendar.DAY_OF_MONTH, day);
        return res.getTime();
    }

    /**
     * Returns the start of this month for this current locale and time zone.
     *
     * @return The START OF THIS MONTH Date with h:m:s values set to 0
     */
    public Date getStartOfThisMonth() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfDay());
        res.set(Calendar.DAY_OF_MONTH, 1);
        return res.getTime();
    }

    /**
     * Returns the start of this quarter, counted from the start of the year.
     *
     * @return The START OF THIS QUARTER Date with h:m:s values set to 0
     */
    public Date getStartOfThisQuarter() {
        // Quarters are counted from the month of the start of the year, not from January.
        final GregorianCalendar currentDate = getGregorianCalendar(getStartOfDay());
        final GregorianCalendar startOfYear = getGregorianCalendar(getStartOfThisYear());
        int currentMonth = currentDate.get(Calendar.MONTH);
        final int firstMonth = startOfYear.get(Calendar.MONTH);

        // Months elapsed since the start-of-year month, 0..11. Example: start of year in April (3)
        // and now August (7) gives (12-3+7)%12 = 4, so quarter 1, which starts in month 3+3 =
        // July.
        currentMonth = (12 - firstMonth + currentMonth) % 12;

        final int currentQuarter = currentMonth / 3;
        final int year = startOfYear.get(Calendar.YEAR);
        final int day = startOfYear.get(Calendar.DAY_OF_MONTH);

        // The month may exceed 11 (start month 9, quarter 3 gives 18). The lenient calendar
        // carries this into the following year, which is why the start-of-year's year is used as
        // the base.
        final GregorianCalendar startQuarter = new GregorianCalendar(tz, locale);
        startQuarter.set(year, firstMonth + currentQuarter * 3, day);
        setStartOfDay(startQuarter);
        return startQuarter.getTime();
    }

    /**
     * Returns the start of this year: the configured start of year if set, otherwise 01/01/yyyy.
     *
     * @return The START OF THIS YEAR date (calculated or fixed depending on the configuration) with h:m:s values set to 0
     */
    public Date getStartOfThisYear() {
        // A configured start of year is returned unchanged whatever currentDate is, so "this year"
        // stays fixed to it.
        if (startOfYear != null) {
            return startOfYear;
        }
        final GregorianCalendar res = getGregorianCalendar(getStartOfDay());
        res.set(Calendar.MONTH, Calendar.JANUARY);
        res.set(Calendar.DAY_OF_MONTH, 1);
        setStartOfDay(res);
        return res.getTime();
    }

    /**
     * Returns the start of the previous week for this current locale and time zone.
     *
     * @return The START OF PREVIOUS WEEK Date with h:m:s values set to 0
     */
    public Date getStartOfPreviousWeek() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfThisWeek());
        res.add(Calendar.DAY_OF_MONTH, -7);
        return res.getTime();
    }

    /**
     * Returns the start of the previous month for this current locale and time zone.
     *
     * @return The START OF PREVIOUS MONTH Date with h:m:s values set to 0
     */
    public Date getStartOfPreviousMonth() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfDay());
        // Moving to day 1 before subtracting a month makes the result the first of the previous
        // month. Subtracting alone from 31 March would give the end of February.
        res.set(Calendar.DAY_OF_MONTH, 1);
        res.add(Calendar.MONTH, -1);
        return res.getTime();
    }

    /**
     * Returns the start of the previous quarter for this current locale and time zone.
     *
     * @return The START OF PREVIOUS QUARTER Date with h:m:s values set to 0
     */
    public Date getStartOfPreviousQuarter() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfThisQuarter());
        res.add(Calendar.MONTH, -3);
        return res.getTime();
    }

    /**
     * Returns the start of the previous year for this current locale and time zone.
     *
     * @return The START OF PREVIOUS YEAR Date with h:m:s values set to 0
     */
    public Date getStartOfPreviousYear() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfThisYear());
        res.add(Calendar.MONTH, -12);
        return res.getTime();
    }

    /**
     * Returns the end of this week for this current locale and time zone.
     *
     * @return The END OF THIS WEEK Date with h:m:s values set to 23:59:59.999
     */
    public Date getEndOfThisWeek() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfThisWeek());
        // Six days after the week's start is its seventh and last day.
        res.add(Calendar.DAY_OF_MONTH, 6);
        setEndOfDay(res);
        return res.getTime();
    }

    /**
     * Returns the END OF THIS MONTH date
     *
     * @return The END OF THIS MONTH date with h:m:s values set to 23:59:59.999
     */
    public Date getEndOfThisMonth() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfThisMonth());
        // Passing the 0-based month from Calendar matches getDays' indexing.
        res.set(Calendar.DAY_OF_MONTH, getDays(res.get(Calendar.MONTH), res.get(Calendar.YEAR)));
        setEndOfDay(res);
        return res.getTime();
    }

    /**
     * Returns the end of this quarter date
     *
     * @return The END OF THIS QUARTER date with h:m:s values set to 23:59:59.999
     */
    public Date getEndOfThisQuarter() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfThisQuarter());
        // Quarter start plus three months, minus one day, gives the quarter's last day: 1 Jan,
        // then 1 Apr, then 31 Mar.
        res.add(Calendar.MONTH, 3);
        res.add(Calendar.DAY_OF_MONTH, -1 );
        setEndOfDay(res);
        return res.getTime();
    }

    /**
     * Returns the END OF THIS YEAR date
     *
     * @return The END OF THIS YEAR date with h:m:s values set to 23:59:59.999
     */
    public Date getEndOfThisYear() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfThisYear());
        // 1 Jan, then the next 1 Jan, then 31 Dec; this also works for a configured start of year
        // that is not in January.
        res.add(Calendar.MONTH, 12);
        res.add(Calendar.DAY_OF_MONTH, -1 );
        setEndOfDay(res);
        return res.getTime();
    }

    /**
     * Returns the END OF PREVIOUS WEEK date
     *
     * @return The END OF PREVIOUS WEEK date with h:m:s values set to 23:59:59.999
     */
    public Date getEndOfPreviousWeek() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfPreviousWeek());
        res.add(Calendar.DAY_OF_MONTH, 6);
        setEndOfDay(res);
        return res.getTime();
    }

    /**
     * Returns the END OF PREVIOUS MONTH date
     *
     * @return The END OF PREVIOUS MONTH date with h:m:s values set to 23:59:59.999
     */
    public Date getEndOfPreviousMonth() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfPreviousMonth());
        res.set(Calendar.DAY_OF_MONTH, getDays(res.get(Calendar.MONTH), res.get(Calendar.YEAR)));
        setEndOfDay(res);
        return res.getTime();
    }

    /**
     * Returns the END OF PREVIOUS QUARTER date
     *
     * @return The END OF PREVIOUS QUARTER date with h:m:s values set to 23:59:59.999
     */
    public Date getEndOfPreviousQuarter() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfPreviousQuarter());
        res.add(Calendar.MONTH, 3);
        res.add(Calendar.DAY_OF_MONTH, -1 );
        setEndOfDay(res);
        return res.getTime();
    }

    /**
     * Returns the END OF PREVIOUS YEAR date
     *
     * @return The END OF PREVIOUS YEAR date with h:m:s values set to 23:59:59.999
     */
    public Date getEndOfPreviousYear() {
        final GregorianCalendar res = getGregorianCalendar(getStartOfPreviousYear());
        res.add(Calendar.MONTH, 12);
        res.add(Calendar.DAY_OF_MONTH, -1 );
        setEndOfDay(res);
        return res.getTime();
    }

    /**
     * Returns a String representing the date value formatted using the current formatting properties.
     * @param date the date to format
     * @return the string representing the date.
     */
    public String formatDate(Date date) {
        return formatter.format(date);
    }

    /**
     * Returns a String representing the date value formatted using the given pattern and the default locale.
     *
     * @param date the date to format
     * @param pattern the format pattern to use. Note that this method instantiate a new formatter with the customize
     * pattern passed.
     * @return the string representing the date.
     */
    public String formatDate(Date date, String pattern) {
        // A fresh formatter uses the JVM default locale and time zone, not this calculator's
        // settings.
        final SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(date);
    }

    /**
     * Parse a date given the current locale.
     *
     * @param text the date in a string form.
     * @return the Date representation, or null if the string is not a valid date representation.
     */
    public Date parseDate(String text) {
        try {
            // Text that does not parse yields null instead of an exception; callers must handle a
            // null date.
            return formatter.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Utility method that sets hours, minutes and seconds to the start of the date (h:m:s = 0) and millisec to 1
     *
     * @param date the GregorianCalendar to set.
     */
    public void setStartOfDay(GregorianCalendar date) {
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 1);
    }

    /**
     * Utility method that sets hours, minutes, seconds and millisec to the end of the date (h:m:s = 23:59:59.999)
     *
     * @param date the GregorianCalendar to set.
     */
    public void setEndOfDay(GregorianCalendar date) {
        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        date.set(Calendar.SECOND, 59);
        date.set(Calendar.MILLISECOND, 999);
    }
}
