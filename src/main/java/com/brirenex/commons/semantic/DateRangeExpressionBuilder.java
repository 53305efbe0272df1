/*
 * Emits the source text of a DateRangeFactory.getInstance call for a string, a date or a date
 * range, ending with the class literal of the target date class. A date range becomes its
 * expression string when DateRangeUtil returns one, and otherwise its start date. A date is
 * formatted with the pattern and followed by a time zone argument: GMT for timestamps when
 * requested, else the JVM default. So a Date gives getInstance("text",zone,Class) and a String
 * gives getInstance("text",Class).
 */
package com.brirenex.commons.semantic;

import com.brirenex.jasperserver.api.common.util.rd.DateRangeUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.sf.jasperreports.types.date.DateRange;

public class DateRangeExpressionBuilder extends ExpressionBuilder {
    private String pattern;
    private Class<? extends Date> dateClass;
    private boolean formatTimestampInGMT;

    public DateRangeExpressionBuilder(Class<? extends Date> dateClass, String pattern, boolean formatTimestampInGMT) {
        this.pattern = pattern;
        this.dateClass = dateClass;
        // GMT handling applies only when the date class is Timestamp or a subclass of it; for
        // other Date classes the flag is forced false.
        this.formatTimestampInGMT = formatTimestampInGMT && Timestamp.class.isAssignableFrom(dateClass);
    }

    protected void check(Object value) {
        super.check(value);
        if (!(value instanceof String) && !(value instanceof Date) && !(value instanceof DateRange)) {
            throw new IllegalArgumentException("Class " + value.getClass().getName() + " not supported.");
        }
    }

    protected void buildExpression(Object value) {
        expression.append("com.brirenex.jasperserver.api.common.util.rd.DateRangeFactory.getInstance");
        openParenthesis();
        value(value);
        applyValueClass();
        closeParenthesis();
    }

    private void value(Object value) {
        if (value instanceof DateRange) {
            String expr = DateRangeUtil.getExpression((DateRange) value);
            if (expr != null) {
                applyValue(expr);
            } else {
                // A range with no expression string falls back to its start date, which is then
                // formatted and followed by a time zone argument.
                value(((DateRange) value).getStart());
            }
        } else if (value instanceof Date) {
            applyValue(getFormatter().format(value));
            applyTimeZone();
        } else {
            // check has already limited the value to String here, and it is placed between quotes
            // as given.
            applyValue((String) value);
        }
    }

    private void applyValue(String value) {
        beginQuote();
        expression.append(value);
        endQuote();
    }

    /**
     * The class literal is always the last argument, e.g. java.sql.Timestamp.class.
     */
    private void applyValueClass() {
        separator();
        expression.append(dateClass.getName()).append(".class");
    }

    private void applyTimeZone() {
        separator();
        if (formatTimestampInGMT) {
            expression.append("java.util.TimeZone.getTimeZone");
            openParenthesis();
            beginQuote();
            expression.append("GMT");
            endQuote();
            closeParenthesis();
        } else {
            expression.append("java.util.TimeZone.getDefault");
            openParenthesis();
            closeParenthesis();
        }
    }

    /**
     * Creates a new SimpleDateFormat on each call. With GMT on, it formats in GMT, matching the
     * zone argument written by applyTimeZone; otherwise it uses the JVM default zone, matching
     * getDefault().
     */
    private DateFormat getFormatter() {
        DateFormat formatter = new SimpleDateFormat(pattern);
        if (formatTimestampInGMT) {
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return formatter;
    }
}
