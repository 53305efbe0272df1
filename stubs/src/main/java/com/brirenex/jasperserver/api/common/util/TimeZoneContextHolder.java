/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util;

import java.util.TimeZone;

/**
 * The time zone of the current request's user, per thread; the server's zone when none was set.
 */
public class TimeZoneContextHolder {

    private static final ThreadLocal<TimeZone> timeZoneHolder = new ThreadLocal<TimeZone>();

    public static TimeZone getTimeZone() {
        TimeZone timeZone = timeZoneHolder.get();
        return timeZone != null ? timeZone : TimeZone.getDefault();
    }

    public static void setTimeZone(TimeZone timeZone) {
        timeZoneHolder.set(timeZone);
    }

    public static void resetTimeZone() {
        timeZoneHolder.remove();
    }
}
