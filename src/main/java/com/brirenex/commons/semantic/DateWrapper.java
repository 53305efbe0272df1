/*
 * A Date whose time is set at construction from a DateValue built from the value text, anchored on
 * an optional specific date. The start flag is passed to DateValue.getDate, which picks the date
 * whose time is copied.
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.semantic.rule.DateValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class to transform date interval expressions to date format.
 */
public class DateWrapper extends Date {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final Locale LOCALE = Locale.US;

    public DateWrapper(String value, String specificDate, boolean start) {
        DateValue dateValue;
        // A non-empty specific date must parse with yyyy-MM-dd HH:mm:ss in the US locale, and a
        // parse failure becomes IllegalArgumentException. A null or empty specific date uses
        // DateValue's single-argument form instead.
        if (specificDate != null && specificDate.length() > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, LOCALE);
            try {
                dateValue = new DateValue(value, formatter.parse(specificDate));
            } catch (ParseException e) {
                throw new IllegalArgumentException("Incorrect specific date format.");
            }
        } else {
            dateValue = new DateValue(value);
        }
        setTime(dateValue.getDate(start).getTime());
    }
}
