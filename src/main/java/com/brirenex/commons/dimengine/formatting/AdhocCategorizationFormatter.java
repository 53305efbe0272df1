/*
 * Turns category values into display strings in a fixed locale and an optional time zone. format
 * picks a standard medium style by the value's type, and formatByCategorizer picks a pattern by
 * the date bucket the level uses. formatByCategorizerAndMask lets a level's mask override both for
 * numbers and plain dates. Each call builds its own format object and passes it through zoned, so
 * no DateFormat is shared between calls.
 */
package com.brirenex.commons.dimengine.formatting;

import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.CategorizerByTypeEnum;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats crosstab categories for views, in the user's locale and time zone: years as 2020,
 * quarters as Q1 2020, months as January 2020, days and times in the locale's medium form.
 */
public class AdhocCategorizationFormatter implements Formatter {

    private final Locale locale;
    private final TimeZone timeZone;

    public AdhocCategorizationFormatter(Locale locale, TimeZone timeZone) {
        // A null locale falls back to the JVM default. A null time zone is kept, which leaves
        // formats on their default zone.
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.timeZone = timeZone;
    }

    public Locale getLocale() {
        return locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String format(Object value) {
        if (value == null) {
            return null;
        }
        // java.sql.Time and Timestamp extend java.util.Date, so they must be tested before Date to
        // get time or date-time output.
        if (value instanceof java.sql.Time) {
            return zoned(DateFormat.getTimeInstance(DateFormat.MEDIUM, locale)).format(value);
        }
        if (value instanceof java.sql.Timestamp) {
            return zoned(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)).format(value);
        }
        if (value instanceof Date) {
            return zoned(DateFormat.getDateInstance(DateFormat.MEDIUM, locale)).format(value);
        }
        if (value instanceof Number) {
            return NumberFormat.getInstance(locale).format(value);
        }
        return String.valueOf(value);
    }

    @Override
    public String formatByCategorizer(Object value, Categorizer categorizer) {
        // Only dates with a known categorizer get bucket patterns; anything else goes through
        // format.
        CategorizerByTypeEnum c = categorizer == null ? null : CategorizerByTypeEnum.fromName(categorizer.getName());
        if (!(value instanceof Date) || c == null) {
            return format(value);
        }
        switch (c) {
            case year:
                return zoned(new SimpleDateFormat("yyyy", locale)).format(value);
            case quarter:
                Calendar calendar = Calendar.getInstance(timeZone, locale);
                calendar.setTime((Date) value);
                // Calendar months count from 0, so August is 7 and 7 / 3 + 1 gives Q3.
                return "Q" + (calendar.get(Calendar.MONTH) / 3 + 1) + " " + calendar.get(Calendar.YEAR);
            case month:
                return zoned(new SimpleDateFormat("MMMM yyyy", locale)).format(value);
            case day:
                return zoned(DateFormat.getDateInstance(DateFormat.MEDIUM, locale)).format(value);
            case hour_by_day:
            case minute_by_day:
            case second_by_day:
            case time:
                return zoned(DateFormat.getTimeInstance(DateFormat.MEDIUM, locale)).format(value);
            default:
                // Any other bucket shows both date and time.
                return zoned(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)).format(value);
        }
    }

    /**
     * Formats with the mask of the level (a date or number pattern) where one is given: numbers,
     * and dates put into days (or into no bucket). Other categories are formatted as by
     * formatByCategorizer.
     */
    public String formatByCategorizerAndMask(Object value, Categorizer categorizer, String mask) {
        if (mask == null || mask.length() == 0 || value == null) {
            return formatByCategorizer(value, categorizer);
        }
        if (value instanceof Number) {
            // A masked number is formatted by the mask whatever the categorizer.
            return DefaultFormatFactory.createFormatFactory(null).createNumberFormat(mask, locale).format(value);
        }
        CategorizerByTypeEnum c = categorizer == null ? null : CategorizerByTypeEnum.fromName(categorizer.getName());
        // Dates in any bucket other than day ignore the mask and keep their bucket format.
        if (value instanceof Date && (c == null || c == CategorizerByTypeEnum.day)) {
            return DefaultFormatFactory.createFormatFactory(null).createDateFormat(mask, locale, timeZone).format(value);
        }
        return formatByCategorizer(value, categorizer);
    }

    /**
     * Sets the zone on the given format and returns the same object; with no zone the format is
     * left as created.
     */
    private DateFormat zoned(DateFormat format) {
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format;
    }
}
