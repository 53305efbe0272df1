/*
 * Stand-in for com.brirenex.jasperreports.highcharts.HighchartsConstants,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts;

public class HighchartsConstants {
}
