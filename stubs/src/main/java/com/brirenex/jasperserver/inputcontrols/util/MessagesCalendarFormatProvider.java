/*
 * Stand-in for com.brirenex.jasperserver.inputcontrols.util.MessagesCalendarFormatProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The calendar patterns shown to the client, set as bean properties.
 */
package com.brirenex.jasperserver.inputcontrols.util;

public class MessagesCalendarFormatProvider {

    private String calendarDatePattern = "yyyy-MM-dd";
    private String calendarTimePattern = "HH:mm:ss";
    private String calendarDatetimeSeparatorKey = "calendar.datetime.separator";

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
}
