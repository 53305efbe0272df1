/*
 * Stand-in for com.brirenex.jasperserver.core.util.StringUtil,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.core.util;

public class StringUtil {

    /**
     * Escapes backslashes and single quotes for a single-quoted script string.
     */
    public static String escapeSingleQuotes(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
