/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.rd.DateRangeFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util.rd;

import java.util.Date;
import java.util.TimeZone;

import net.sf.jasperreports.types.date.DateRange;
import net.sf.jasperreports.types.date.DateRangeBuilder;

/**
 * Builds date ranges through the report library's DateRangeBuilder.
 */
public class DateRangeFactory {

    public static DateRange getInstance(Date date) {
        return new DateRangeBuilder(date).toDateRange();
    }

    public static DateRange getInstance(String expression) {
        return new DateRangeBuilder(expression).toDateRange();
    }

    public static DateRange getInstance(String expression, Class<? extends Date> valueClass) {
        return new DateRangeBuilder(expression).set(valueClass).toDateRange();
    }

    public static DateRange getInstance(String expression, TimeZone timeZone, Class<? extends Date> valueClass) {
        return new DateRangeBuilder(expression).set(timeZone).set(valueClass).toDateRange();
    }
}
