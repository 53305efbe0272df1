/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.UpgradeRunMonitor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util;

/**
 * Marks the current thread as running an upgrade.
 */
public class UpgradeRunMonitor {

    private static final ThreadLocal<Boolean> upgradeRun = new ThreadLocal<Boolean>();

    public static void start() {
        upgradeRun.set(Boolean.TRUE);
    }

    public static void stop() {
        upgradeRun.remove();
    }

    public static boolean isUpgradeRun() {
        return Boolean.TRUE.equals(upgradeRun.get());
    }
}
