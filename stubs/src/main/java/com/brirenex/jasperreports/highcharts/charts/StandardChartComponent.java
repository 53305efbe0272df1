/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.StandardChartComponent,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts;

public class StandardChartComponent {
}
