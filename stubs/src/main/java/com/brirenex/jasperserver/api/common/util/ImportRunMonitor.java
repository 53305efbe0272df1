/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.ImportRunMonitor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util;

/**
 * Marks the current thread as running an import.
 */
public class ImportRunMonitor {

    private static final ThreadLocal<Boolean> importRun = new ThreadLocal<Boolean>();

    public static void start() {
        importRun.set(Boolean.TRUE);
    }

    public static void stop() {
        importRun.remove();
    }

    public static boolean isImportRun() {
        return Boolean.TRUE.equals(importRun.get());
    }
}
