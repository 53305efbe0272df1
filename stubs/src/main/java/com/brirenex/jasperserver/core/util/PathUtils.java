/*
 * Stand-in for com.brirenex.jasperserver.core.util.PathUtils,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.core.util;

public class PathUtils {

    /**
     * Joins two repository path parts with exactly one "/" between them.
     */
    public static String concatPaths(String parent, String child) {
        if (parent == null || parent.isEmpty()) {
            return child;
        }
        if (child == null || child.isEmpty()) {
            return parent;
        }
        boolean parentSlash = parent.endsWith("/");
        boolean childSlash = child.startsWith("/");
        if (parentSlash && childSlash) {
            return parent + child.substring(1);
        }
        return parentSlash || childSlash ? parent + child : parent + "/" + child;
    }
}
