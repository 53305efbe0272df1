/*
 * Stand-in for com.brirenex.jasperreports.highcharts.StandardChartProperty,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts;

public class StandardChartProperty {
}
