/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.settings.PrintChartSetting,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.settings;

public class PrintChartSetting {
}
