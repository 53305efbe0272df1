/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.settings.ChartSetting,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.settings;

public interface ChartSetting {

    String getName();
}
