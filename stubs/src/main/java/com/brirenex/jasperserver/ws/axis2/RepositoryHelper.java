/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.RepositoryHelper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.ws.axis2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RepositoryHelper {

    /**
     * The text form of an input value sent in a resource descriptor: dates as yyyyMMddHHmmss, other values
     * through toString, null as null.
     */
    public String valueToString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyyMMddHHmmss").format((Date) value);
        }
        return value.toString();
    }
}
