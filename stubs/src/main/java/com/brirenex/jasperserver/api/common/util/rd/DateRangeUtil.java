/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.rd.DateRangeUtil,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util.rd;

import net.sf.jasperreports.types.date.DateRange;
import net.sf.jasperreports.types.date.DateRangeExpression;

public class DateRangeUtil {

    /**
     * The expression of a relative range; null for a fixed one.
     */
    public static String getExpression(DateRange dateRange) {
        return dateRange instanceof DateRangeExpression ? ((DateRangeExpression) dateRange).getExpression() : null;
    }
}
