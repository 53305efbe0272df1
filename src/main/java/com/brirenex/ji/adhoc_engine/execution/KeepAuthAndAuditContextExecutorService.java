/*
 * Wraps a cached thread pool so that tasks submitted from a request thread run with that thread's
 * locale, time zone, Spring Security context and request type. Each submit or execute call
 * collects the caller's open audit events of the included types, captures the thread-bound values
 * into a WrappedRunner, removes those events from the caller's logging context, and then hands the
 * runner to the pool. On the worker, the runner restores the values, re-logs the events, runs the
 * task and flushes the logging context in a finally block. Other ExecutorService methods reach the
 * pool unchanged through delegate.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ForwardingExecutorService;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent;
import com.brirenex.jasperserver.api.logging.audit.context.RequestType;
import com.brirenex.jasperserver.api.logging.audit.context.RequestTypeListener;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.logging.context.LoggingContext;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("keepAuthAndAuditContextExecutorService")
public class KeepAuthAndAuditContextExecutorService extends ForwardingExecutorService {
    private ExecutorService executorService;

    @Resource(name = "${bean.requestTypeListener}")
    protected RequestTypeListener requestTypeListener;

    @Resource(name = "${bean.loggingContextProvider}")
    private LoggingContextProvider loggingContextProvider;

    /**
     * These unclosed audit events are carried over into the worker thread
     */
    private final Set<String> includedAuditEventTypes = Sets
            .newHashSet(AuditEventType.QUERY_EXECUTING.toString());


    public KeepAuthAndAuditContextExecutorService() {
        // A cached pool creates threads as needed and reuses idle ones, with no fixed upper limit
        // on thread count.
        executorService = Executors.newCachedThreadPool();
    }


    @Override
    protected ExecutorService delegate() {
        return executorService;
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        // Order matters: the events are gathered and captured first, then removed from the
        // caller's context, so that only the worker's context holds them and completes them.
        List<LoggableEvent> auditEvents = getIncludedUnclosedAuditEvents(loggingContextProvider.getContext());
        WrappedRunner runner = new WrappedRunner(
                LocaleContextHolder.getLocale(),
                TimeZoneContextHolder.getTimeZone(),
                SecurityContextHolder.getContext(),
                task,
                requestTypeListener.getRequestType(),
                auditEvents);
        loggingContextProvider.getContext().removeEvents(auditEvents);
        return super.submit(runner, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        // Same capture, remove and submit sequence as the other two entry points; all three must
        // stay in step.
        List<LoggableEvent> auditEvents = getIncludedUnclosedAuditEvents(loggingContextProvider.getContext());
        WrappedRunner runner = new WrappedRunner(
                LocaleContextHolder.getLocale(),
                TimeZoneContextHolder.getTimeZone(),
                SecurityContextHolder.getContext(),
                task,
                requestTypeListener.getRequestType(),
                auditEvents);
        loggingContextProvider.getContext().removeEvents(auditEvents);
        return super.submit(runner);
    }

    @Override
    public void execute(Runnable task) {
        // Same sequence for fire-and-forget execution, which returns no Future.
        List<LoggableEvent> auditEvents = getIncludedUnclosedAuditEvents(loggingContextProvider.getContext());
        WrappedRunner runner = new WrappedRunner(
                LocaleContextHolder.getLocale(),
                TimeZoneContextHolder.getTimeZone(),
                SecurityContextHolder.getContext(),
                task,
                requestTypeListener.getRequestType(),
                auditEvents);
        loggingContextProvider.getContext().removeEvents(auditEvents);
        super.execute(runner);
    }

  private class WrappedRunner implements Runnable {
    final Locale locale;
    final TimeZone timeZone;
    final SecurityContext securityContext;
    final Runnable actualRunner;
    final RequestType requestType;
    final List<LoggableEvent> unclosedAuditEvents;

    WrappedRunner(Locale locale, TimeZone timeZone, SecurityContext securityContext, Runnable actualRunner, RequestType requestType, List<LoggableEvent> unclosedAuditEvents) {
      this.locale = locale;
      this.timeZone = timeZone;
      this.securityContext = securityContext;
      this.actualRunner = actualRunner;
      this.requestType = requestType;
      // The list is copied into an immutable list, so later changes to the caller's list do not
      // reach the runner; Guava's copy rejects null elements.
      this.unclosedAuditEvents = ImmutableList.copyOf(unclosedAuditEvents);
    }

    @Override
    public void run() {
      // Pool threads are reused, and each run sets these values afresh, so a task always starts
      // with the values captured when it was submitted.
      LocaleContextHolder.setLocale(locale);
      TimeZoneContextHolder.setTimeZone(timeZone);
      SecurityContextHolder.setContext(securityContext);
      requestTypeListener.setRequestType(requestType);

        /* re-register the unclosed audit events in this thread's logging context
         * so they can be completed here
         * */
        for (LoggableEvent auditEvent : unclosedAuditEvents) {
            loggingContextProvider.getContext().logEvent(auditEvent);
        }
      try {
        this.actualRunner.run();
      } finally {
        // Flushing in finally pushes out the events logged during the task, including the
        // carried-over audit events, even when the task throws.
        loggingContextProvider.flushContext();
      }
    }
  }


    /**
     * Selects only events that are both AuditEvent and CloseableEvent, not yet closed, and of an
     * included type. For example, a closed QUERY_EXECUTING event stays in the caller's context.
     */
    private List<LoggableEvent> getIncludedUnclosedAuditEvents(LoggingContext loggingContext) {
        List <LoggableEvent> events = new ArrayList<>();
        for (LoggableEvent event : loggingContext.getAllEvents()) {
            if ((event instanceof AuditEvent) && (event instanceof CloseableEvent)) {
                if (!((CloseableEvent)event).isClosed() && includedAuditEventTypes.contains(((AuditEvent) event).getEventType())) {
                    events.add(event);
                }
            }
        }
        return events;
    }
}
