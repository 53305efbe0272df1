/*
 * Stand-in for com.brirenex.jasperserver.war.util.CalendarFormatProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.util;

import java.text.DateFormat;

public interface CalendarFormatProvider {

    DateFormat getDateFormat();

    DateFormat getDatetimeFormat();

    DateFormat getTimeFormat();

    String getDatetimePattern();

    String getCalendarDatePattern();

    String getCalendarDatetimePattern();
}
