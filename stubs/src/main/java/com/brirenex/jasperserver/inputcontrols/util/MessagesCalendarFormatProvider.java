/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.util.MessagesCalendarFormatProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The calendar patterns shown to the client, set as bean properties; the date, date-time and time formats the
 * server formats values with, from the patterns likewise.
 */
package com.brirenex.jasperserver.inputcontrols.util;

import com.brirenex.jasperserver.api.engine.jasperreports.util.CalendarFormatProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class MessagesCalendarFormatProvider implements CalendarFormatProvider {

    private String calendarDatePattern = "yyyy-MM-dd";
    private String calendarTimePattern = "HH:mm:ss";
    private String calendarDatetimeSeparatorKey = "calendar.datetime.separator";
    private String datePattern = "yyyy-MM-dd";
    private String datetimePattern = "yyyy-MM-dd HH:mm:ss";
    private String timePattern = "HH:mm:ss";

    public String getCalendarDatePattern() {
        return calendarDatePattern;
    }

    public void setCalendarDatePattern(String calendarDatePattern) {
        this.calendarDatePattern = calendarDatePattern;
    }

    public String getCalendarTimePattern() {
        return calendarTimePattern;
    }

    public void setCalendarTimePattern(String calendarTimePattern) {
        this.calendarTimePattern = calendarTimePattern;
    }

    public String getCalendarDatetimeSeparatorKey() {
        return calendarDatetimeSeparatorKey;
    }

    public void setCalendarDatetimeSeparatorKey(String calendarDatetimeSeparatorKey) {
        this.calendarDatetimeSeparatorKey = calendarDatetimeSeparatorKey;
    }

    public String getCalendarDatetimePattern() {
        return calendarDatePattern + " " + calendarTimePattern;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public String getDatetimePattern() {
        return datetimePattern;
    }

    public String getTimePattern() {
        return timePattern;
    }

    public DateFormat getDateFormat() {
        return new SimpleDateFormat(datePattern);
    }

    public DateFormat getDatetimeFormat() {
        return new SimpleDateFormat(datetimePattern);
    }

    public DateFormat getTimeFormat() {
        return new SimpleDateFormat(timePattern);
    }
}
