/*
 * Stand-in for com.brirenex.jasperserver.dto.common.validations.ArrayUtils,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.common.validations;

import java.util.Collection;

public class ArrayUtils {

    /**
     * Comma separated items, e.g. "a, b".
     */
    public static String objectToString(Collection<?> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }
}
