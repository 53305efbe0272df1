/*
 * Stand-in for com.brirenex.jasperserver.search.filter.ScheduleFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.filter;

public class ScheduleFilter {
}
