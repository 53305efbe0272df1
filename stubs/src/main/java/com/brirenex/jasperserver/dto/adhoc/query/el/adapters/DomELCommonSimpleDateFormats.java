/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.adapters.DomELCommonSimpleDateFormats,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.adapters;

import java.util.regex.Pattern;

public class DomELCommonSimpleDateFormats {
    /**
     * A relative date range: a unit with an optional signed offset, e.g. DAY-1 or MONTH.
     */
    public static final Pattern DATE_RANGE_PATTERN = Pattern.compile("(DAY|WEEK|MONTH|QUARTER|SEMI|YEAR)(\\s*[+-]\\s*\\d+)?");
}
