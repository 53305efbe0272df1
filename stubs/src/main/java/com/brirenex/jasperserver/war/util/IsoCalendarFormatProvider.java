/*
 * Stand-in for the host server's ISO calendar formats (com.brirenex.jasperserver), the bean the parts name
 * isoCalendarFormatProvider: ISO 8601 dates, date-times and times.
 */
package com.brirenex.jasperserver.war.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class IsoCalendarFormatProvider implements CalendarFormatProvider {

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATETIME = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String TIME = "HH:mm:ss";

    public DateFormat getDateFormat() {
        return new SimpleDateFormat(DATE);
    }

    public DateFormat getDatetimeFormat() {
        return new SimpleDateFormat(DATETIME);
    }

    public DateFormat getTimeFormat() {
        return new SimpleDateFormat(TIME);
    }

    public String getDatetimePattern() {
        return DATETIME;
    }

    public String getCalendarDatePattern() {
        return DATE;
    }

    public String getCalendarDatetimePattern() {
        return DATETIME;
    }
}
