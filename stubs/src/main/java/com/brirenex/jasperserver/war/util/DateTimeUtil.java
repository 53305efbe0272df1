/*
 * Stand-in for com.brirenex.jasperserver.war.util.DateTimeUtil,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The parse*(pattern, value) methods are named in report expressions built by ExpressionBuilderFactory.
 */
package com.brirenex.jasperserver.war.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

    private static final String[] DATE_TIME_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    public static Date parseDateTime(String value) {
        if (value == null) {
            return null;
        }
        for (String pattern : DATE_TIME_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern).parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Unparseable date: " + value);
    }

    public static Date parseDate(String pattern, String value) {
        try {
            return new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: " + value, e);
        }
    }

    public static java.sql.Date parseSQLDate(String pattern, String value) {
        return new java.sql.Date(parseDate(pattern, value).getTime());
    }

    public static java.sql.Timestamp parseTimestamp(String pattern, String value) {
        return new java.sql.Timestamp(parseDate(pattern, value).getTime());
    }

    public static java.sql.Time parseTime(String pattern, String value) {
        return new java.sql.Time(parseDate(pattern, value).getTime());
    }
}
