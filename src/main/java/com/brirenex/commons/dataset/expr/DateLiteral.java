/*
 * Builds date literals from a java.util.Date, a Joda instant or yyyy-MM-dd text, and writes them
 * back in that pattern. Text is parsed into a java.sql.Date, and toDate turns either stored kind
 * into a plain Date, so formatting works the same for all of them.
 */
package com.brirenex.commons.dataset.expr;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.ReadableInstant;

/**
 * A date, written d'yyyy-MM-dd'. The value may be a java.util.Date or a Joda instant.
 */
public class DateLiteral extends FormattableLiteral {
    public static final String PATTERN = "yyyy-MM-dd";

    public DateLiteral(Date date) {
        super(date, ObjectType.DATE);
    }

    public DateLiteral(ReadableInstant date) {
        super(date, ObjectType.DATE);
    }

    /**
     * Parses yyyy-MM-dd; other text throws IllegalArgumentException.
     */
    public DateLiteral(String date) {
        super(parse(date), ObjectType.DATE);
    }

    public static DateFormat getFormat() {
        // A new format on each call, because SimpleDateFormat keeps parse state between calls;
        // non-lenient so an out-of-range field such as month 13 is rejected instead of rolling
        // over into the next year.
        SimpleDateFormat f = new SimpleDateFormat(PATTERN);
        f.setLenient(false);
        return f;
    }

    static java.sql.Date parse(String date) {
        try {
            // Trims first, then keeps the parsed midnight instant, taken in the default time zone,
            // as a java.sql.Date.
            return new java.sql.Date(getFormat().parse(date.trim()).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid date " + date + ", expected " + PATTERN, e);
        }
    }

    public Date toDate() {
        Object v = getValue();
        // A Joda value is converted through its millisecond instant; any other value is cast to
        // Date.
        return v instanceof ReadableInstant ? new Date(((ReadableInstant) v).getMillis()) : (Date) v;
    }

    protected String getPrefix() {
        return "d";
    }

    protected DateFormat getInstanceFormat() {
        return getFormat();
    }

    @Override
    public String getFormattedValue() {
        // Goes through toDate so Joda and java.util.Date values print the same way.
        return getValue() == null ? null : getFormat().format(toDate());
    }
}
