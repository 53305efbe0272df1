/*
 * Carries the locale, time zone, security context and request attributes from the creating thread
 * to the thread that runs the wrapped callable. The constructor snapshots all four holders, and
 * call installs them before delegating. Afterwards call resets or clears every holder, even if the
 * wrapped call throws. The instance must therefore be created on the thread whose context should
 * be inherited, for example before it is submitted to an executor.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class ContextInheritingCallable<V> implements Callable<V> {
    private Callable<V> wrapped;
    private Locale locale;
    private TimeZone timeZone;
    private SecurityContext securityContext;
    private RequestAttributes requestAttributes;

    public static <V> ContextInheritingCallable<V> wrap(Callable<V> wrapped) {
        return new ContextInheritingCallable<>(wrapped);
    }

    /**
     * The snapshot is taken here, not when call runs.
     */
    public ContextInheritingCallable(Callable<V> wrapped) {
        this.wrapped = wrapped;
        this.locale = LocaleContextHolder.getLocale();
        this.timeZone = TimeZoneContextHolder.getTimeZone();
        this.securityContext = SecurityContextHolder.getContext();
        this.requestAttributes = RequestContextHolder.getRequestAttributes();
    }

    @Override
    public V call() throws Exception {
        LocaleContextHolder.setLocale(this.locale);
        TimeZoneContextHolder.setTimeZone(this.timeZone);
        SecurityContextHolder.setContext(this.securityContext);
        RequestContextHolder.setRequestAttributes(requestAttributes);
        try {
            return wrapped.call();
        } finally {
            // Holders are cleared rather than restored, so any context the executing thread held
            // beforehand is not brought back.
            RequestContextHolder.resetRequestAttributes();
            SecurityContextHolder.clearContext();
            TimeZoneContextHolder.resetTimeZone();
            LocaleContextHolder.resetLocaleContext();

        }
    }
}
