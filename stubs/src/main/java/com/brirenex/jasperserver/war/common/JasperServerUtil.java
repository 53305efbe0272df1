/*
 * Stand-in for com.brirenex.jasperserver.war.common.JasperServerUtil,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;

/**
 * Builds execution contexts from a locale and a time zone, date formats from message keys with
 * fixed fallback patterns, and regex checks for names and labels. Both getTimezone overloads
 * ignore their argument and return the zone from TimeZoneContextHolder. Without a MessageSource
 * the fallback pattern is used, and a null name or label fails its check.
 */
public class JasperServerUtil {

    /** Resource names: letters, digits, '_', '-' and '.'. */
    private static final Pattern NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N}_.\\-]+");
    /** Labels: any text that is not blank and holds no markup characters. */
    private static final Pattern LABEL_PATTERN = Pattern.compile("[^<>\"]*\\S[^<>\"]*");

    public static ExecutionContext getExecutionContext() {
        return getExecutionContext(LocaleContextHolder.getLocale(), TimeZoneContextHolder.getTimeZone());
    }

    public static ExecutionContext getExecutionContext(Locale locale, TimeZone timeZone) {
        ExecutionContextImpl context = new ExecutionContextImpl(locale);
        context.setTimeZone(timeZone);
        return context;
    }

    public static ExecutionContext getExecutionContext(RequestContext requestContext) {
        Locale locale = requestContext.getExternalContext().getLocale();
        return getExecutionContext(locale != null ? locale : LocaleContextHolder.getLocale(), getTimezone(requestContext));
    }

    public static TimeZone getTimezone(RequestContext requestContext) {
        return TimeZoneContextHolder.getTimeZone();
    }

    public static TimeZone getTimezone(HttpServletRequest request) {
        return TimeZoneContextHolder.getTimeZone();
    }

    public static DateFormat createCalendarDateFormat(MessageSource messageSource) {
        return createFormat(messageSource, "calendar.date.format", "yyyy-MM-dd");
    }

    public static DateFormat createCalendarDateTimeFormat(MessageSource messageSource) {
        return createFormat(messageSource, "calendar.datetime.format", "yyyy-MM-dd HH:mm:ss");
    }

    public static DateFormat createCalendarTimeFormat(MessageSource messageSource) {
        return createFormat(messageSource, "calendar.time.format", "HH:mm:ss");
    }

    public static boolean regExValidateName(String name) {
        return name != null && NAME_PATTERN.matcher(name).matches();
    }

    public static boolean regExValidateLabel(String label) {
        return label != null && LABEL_PATTERN.matcher(label).matches();
    }

    private static DateFormat createFormat(MessageSource messageSource, String key, String defaultPattern) {
        Locale locale = LocaleContextHolder.getLocale();
        String pattern = messageSource == null ? defaultPattern : messageSource.getMessage(key, null, defaultPattern, locale);
        return new SimpleDateFormat(pattern, locale);
    }
}
