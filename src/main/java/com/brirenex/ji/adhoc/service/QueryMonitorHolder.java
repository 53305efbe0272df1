/*
 * Keeps one QueryMonitor per thread in a ThreadLocal. getMonitor gives null until setMonitor runs
 * on that thread, and clearMonitor sets it back to null.
 */
package com.brirenex.ji.adhoc.service;

/**
 * Simple holder for {@link QueryMonitor}
 *
 */
public class QueryMonitorHolder {
    private final static ThreadLocal<QueryMonitor> threadMonitor = new ThreadLocal<QueryMonitor>();

    public static void setMonitor(QueryMonitor monitor) {
        threadMonitor.set(monitor);
    }

    public static void clearMonitor() {
        threadMonitor.set(null);
    }

    public static QueryMonitor getMonitor() {
        return threadMonitor.get();
    }
}
