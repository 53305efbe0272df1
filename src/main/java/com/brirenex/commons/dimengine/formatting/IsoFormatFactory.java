/*
 * Picks an ISO formatter either from a value's class or from a Java type name. Date formatters
 * print the instant with Joda-Time, in the zone getTimeZone chooses for each value. All other
 * values go through VALUE_FORMATTER. The zone choice combines the constructor flag, the client
 * zone and the rules resolver, so one factory can print some values in the client's zone and
 * others in the server's.
 */
package com.brirenex.commons.dimengine.formatting;

import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.jasperserver.api.common.timezone.ClientTimezoneFormattingRulesResolver;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats values in ISO forms for clients: dates yyyy-MM-dd, timestamps yyyy-MM-dd'T'HH:mm:ss.SSS,
 * times HH:mm:ss.SSS, numbers in plain decimal form. Dates and times print in the client's time
 * zone where the formatting rules say so, else in the server's.
 */
public class IsoFormatFactory implements FormatFactory {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String TIME_PATTERN = "HH:mm:ss.SSS";

    private final ClientTimezoneFormattingRulesResolver rulesResolver;
    private final TimeZone clientTimeZone;
    private final boolean applyClientTimeZone;

    public IsoFormatFactory(ClientTimezoneFormattingRulesResolver rulesResolver, TimeZone clientTimeZone, boolean applyClientTimeZone) {
        this.rulesResolver = rulesResolver;
        this.clientTimeZone = clientTimeZone;
        this.applyClientTimeZone = applyClientTimeZone;
    }

    public Formatter create(Object value) {
        // Timestamp and Time both extend java.util.Date, so they must be tested before Date. If
        // Date were tested first, every timestamp and time would print as a bare yyyy-MM-dd.
        if (value instanceof Timestamp) {
            return dateFormatter(TIMESTAMP_PATTERN);
        }
        if (value instanceof Time) {
            return dateFormatter(TIME_PATTERN);
        }
        if (value instanceof Date) {
            return dateFormatter(DATE_PATTERN);
        }
        // Null and every non-date value share the single value formatter.
        return VALUE_FORMATTER;
    }

    public Formatter createByType(String javaType) {
        if (javaType != null) {
            if (TypeUtil.isTimestampType(javaType)) {
                return dateFormatter(TIMESTAMP_PATTERN);
            }
            if (TypeUtil.isTimeType(javaType)) {
                return dateFormatter(TIME_PATTERN);
            }
            if (TypeUtil.isDateType(javaType)) {
                return dateFormatter(DATE_PATTERN);
            }
        }
        // Type names that are null or not date-like still get a formatter that chooses by the
        // runtime value, so a Date arriving under another type prints in its own ISO form.
        return new Formatter() {
            public String format(Object value) {
                return value instanceof Date ? create(value).format(value) : VALUE_FORMATTER.format(value);
            }
        };
    }

    /**
     * @return the zone a value prints in
     */
    public TimeZone getTimeZone(Object value) {
        // The client zone is used only when the flag is on, a zone was given and the resolver is
        // absent or agrees for this value. Any other case falls back to the JVM default zone.
        if (applyClientTimeZone && clientTimeZone != null
                && (rulesResolver == null || rulesResolver.isApplyClientTimezone(value))) {
            return clientTimeZone;
        }
        return TimeZone.getDefault();
    }

    private Formatter dateFormatter(final String pattern) {
        return new Formatter() {
            public String format(Object value) {
                // A date formatter can be handed a null or non-Date value; it prints that as plain
                // text instead of failing on the cast.
                if (!(value instanceof Date)) {
                    return VALUE_FORMATTER.format(value);
                }
                return DateTimeFormat.forPattern(pattern)
                        .withZone(DateTimeZone.forTimeZone(getTimeZone(value)))
                        .print(((Date) value).getTime());
            }
        };
    }

    static final Formatter VALUE_FORMATTER = new Formatter() {
        public String format(Object value) {
            if (value == null) {
                return null;
            }
            // toPlainString avoids exponent notation, so a BigDecimal 1E+3 prints as "1000".
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            }
            return String.valueOf(value);
        }
    };
}
