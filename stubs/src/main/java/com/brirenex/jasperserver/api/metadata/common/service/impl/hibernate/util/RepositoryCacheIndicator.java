/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryCacheIndicator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util;

public class RepositoryCacheIndicator {

    private static final ThreadLocal<Boolean> ON = new ThreadLocal<Boolean>();

    public static void on() {
        ON.remove();
    }

    public static void off() {
        ON.set(Boolean.FALSE);
    }

    public static boolean isOn() {
        return ON.get() == null;
    }
}
