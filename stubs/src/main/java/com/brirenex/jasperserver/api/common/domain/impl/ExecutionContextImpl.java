/*
 * Stand-in for com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.domain.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.context.i18n.LocaleContextHolder;

public class ExecutionContextImpl implements ExecutionContext {

    private Locale locale;
    private TimeZone timeZone;
    private List attributes = new ArrayList();

    public ExecutionContextImpl() {
    }

    public ExecutionContextImpl(Locale locale) {
        this.locale = locale;
    }

    /**
     * A context for the current request: the caller's locale and time zone.
     */
    public static ExecutionContext getRuntimeExecutionContext() {
        ExecutionContextImpl context = new ExecutionContextImpl(LocaleContextHolder.getLocale());
        context.setTimeZone(TimeZoneContextHolder.getTimeZone());
        return context;
    }

    /**
     * A copy of the given context (locale, time zone, attributes); the current request's when null.
     */
    public static ExecutionContext getRuntimeExecutionContext(ExecutionContext original) {
        if (original == null) {
            return getRuntimeExecutionContext();
        }
        ExecutionContextImpl context = new ExecutionContextImpl(original.getLocale());
        context.setTimeZone(original.getTimeZone());
        if (original.getAttributes() != null) {
            context.setAttributes(new ArrayList(original.getAttributes()));
        }
        return context;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public List getAttributes() {
        return attributes;
    }

    public void setAttributes(List attributes) {
        this.attributes = attributes;
    }
}
