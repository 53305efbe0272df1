/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.CalendarFormatProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.text.DateFormat;

public interface CalendarFormatProvider {

    String getDatePattern();

    String getDatetimePattern();

    String getTimePattern();

    String getCalendarDatePattern();

    String getCalendarDatetimePattern();

    DateFormat getDateFormat();

    DateFormat getDatetimeFormat();

    DateFormat getTimeFormat();
}
