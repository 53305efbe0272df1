/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.ValueTimeZoneProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util;

import java.util.TimeZone;

public interface ValueTimeZoneProvider extends TimeZoneProvider {

    TimeZone getTimeZone(Object value);

    ValueTimeZoneProvider withTimeZone(TimeZone timeZone);
}
