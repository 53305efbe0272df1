package com.brirenex.commons.dimengine.formatting.formatters;

import com.brirenex.commons.dimengine.formatting.Formatter;
import com.brirenex.jasperserver.api.common.timezone.ClientTimezoneFormattingRulesResolver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats time values with a mask (the locale's medium time form without one). With
 * resolveTimeZone the formatting rules choose between the given zone and the server's for each
 * value; else the given zone is used.
 */
public class TimeFormatter implements Formatter {

    private final String mask;
    private final Locale locale;
    private final TimeZone timeZone;
    private final ClientTimezoneFormattingRulesResolver rulesResolver;
    private final boolean resolveTimeZone;

    public TimeFormatter(String mask, Locale locale, TimeZone timeZone, ClientTimezoneFormattingRulesResolver rulesResolver,
                         boolean resolveTimeZone) {
        this.mask = mask;
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.timeZone = timeZone;
        this.rulesResolver = rulesResolver;
        this.resolveTimeZone = resolveTimeZone;
    }

    public String format(Object value) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof Date)) {
            return String.valueOf(value);
        }
        DateFormat format = mask == null ? DateFormat.getTimeInstance(DateFormat.MEDIUM, locale) : new SimpleDateFormat(mask, locale);
        TimeZone zone = timeZone;
        if (resolveTimeZone && rulesResolver != null && !rulesResolver.isApplyClientTimezone(value)) {
            zone = TimeZone.getDefault();
        }
        if (zone != null) {
            format.setTimeZone(zone);
        }
        return format.format(value);
    }
}
