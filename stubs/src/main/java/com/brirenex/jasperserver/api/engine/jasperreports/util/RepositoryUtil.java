/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryUtil,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

public class RepositoryUtil {

    private static final ThreadLocal<RepositoryContext> threadRepositoryContext = new ThreadLocal<RepositoryContext>();

    public static RepositoryContext getThreadRepositoryContext() {
        return threadRepositoryContext.get();
    }

    public static void setThreadRepositoryContext(RepositoryContext context) {
        if (context == null) {
            threadRepositoryContext.remove();
        } else {
            threadRepositoryContext.set(context);
        }
    }
}
