/*
 * Stand-in for com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.timezone;

import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shifts date values between time zones: the result shows, read in the server's zone, the wall clock
 * time the value has in the target zone.
 */
public class TimeZoneTransformer {

    public static Date transformDateToTimeZone(Date date, TimeZone from, TimeZone to) {
        if (date == null || from == null || to == null) {
            return date;
        }
        long time = date.getTime();
        return new Date(time + to.getOffset(time) - from.getOffset(time));
    }

    public static Date transformTimeToTimeZone(Time time, TimeZone from, TimeZone to) {
        return transformDateToTimeZone(time, from, to);
    }

    public Date toTimeZone(Date date, TimeZone from, TimeZone to) {
        return transformDateToTimeZone(date, from, to);
    }

    public String toTimeZone(String value, String pattern, TimeZone from, TimeZone to) {
        if (value == null || pattern == null) {
            return value;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        try {
            return format.format(toTimeZone(format.parse(value), from, to));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Value " + value + " does not match pattern " + pattern, e);
        }
    }

    public Date toClientTimezone(Date date) {
        return toClientTimezone(date, TimeZoneContextHolder.getTimeZone());
    }

    public Date toClientTimezone(Date date, TimeZone clientTimeZone) {
        return toTimeZone(date, TimeZone.getDefault(), clientTimeZone);
    }

    public Date toServerTimeZone(Date date) {
        return toTimeZone(date, TimeZoneContextHolder.getTimeZone(), TimeZone.getDefault());
    }
}
