/*
 * Holds a single server time zone, fixed when the object is constructed.
 */
package com.brirenex.commons.util;

import com.brirenex.jasperserver.api.common.util.TimeZoneProvider;

import java.util.TimeZone;

public class ServerTimeZoneProvider implements TimeZoneProvider {

    private TimeZone timeZone;

    public ServerTimeZoneProvider(String timeZoneId) {
        // A null or empty id falls back to the JVM default zone; TimeZone.getTimeZone returns GMT
        // for an id it does not recognise.
        timeZone=timeZoneId!=null && !timeZoneId.isEmpty() ? TimeZone.getTimeZone(timeZoneId) : TimeZone.getDefault() ;
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Ignores the argument and returns itself, because the server zone never changes.
     */
    public TimeZoneProvider withTimeZone(TimeZone timeZone) {
        return this;
    }
}
