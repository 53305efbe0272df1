/*
 * Base class for builders that emit a constructor call with two quoted arguments: the pattern,
 * then the date formatted with that same pattern. Subclasses supply only the constructor text. The
 * formatter uses the given time zone, or the JVM default zone when none is given.
 */
package com.brirenex.commons.semantic;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class DateTimeExpressionBuilder extends ExpressionBuilder {
    /**
     * The default patterns end in Z, so the formatted text carries a numeric zone offset such as
     * +0000.
     */
    public static final String DEFAULT_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss Z";
    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd Z";
    public static final String DEFAULT_TIME_PATTERN = "HH:mm:ss Z";

    private TimeZone timeZone;
    private String pattern;

    public DateTimeExpressionBuilder(TimeZone timeZone, String pattern) {
        this.timeZone = timeZone;
        this.pattern = pattern;
    }

    public DateTimeExpressionBuilder(String pattern) {
        this(null, pattern);
    }

    /**
     * The no-argument form uses a date-only pattern without a zone, not DEFAULT_DATE_PATTERN, and
     * the default time zone.
     */
    public DateTimeExpressionBuilder() {
        this(null, "yyyy-MM-dd");
    }

    protected void check(Object value) {
        super.check(value);
        if (!(value instanceof Date)) {
            throw new IllegalArgumentException("Class " + value.getClass().getName() + " not supported.");
        }
    }

    /**
     * Produces the constructor text, then ("pattern","formatted value"); the pattern text is
     * quoted as given.
     */
    protected void buildExpression(Object value) {
        constructor();
        openParenthesis();
        beginQuote();
        expression.append(pattern);
        endQuote();
        separator();
        beginQuote();
        expression.append(getFormatter().format(value));
        endQuote();
        closeParenthesis();
    }

    /**
     * A new formatter on every call; a null time zone leaves the JVM default in place.
     */
    private DateFormat getFormatter() {
        DateFormat formatter = new SimpleDateFormat(pattern);
        if (timeZone != null) {
            formatter.setTimeZone(timeZone);
        }
        return formatter;
    }

    protected abstract void constructor();

}
