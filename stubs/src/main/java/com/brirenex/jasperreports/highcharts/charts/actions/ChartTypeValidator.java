/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.actions.ChartTypeValidator,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.actions;

public interface ChartTypeValidator {

    void verify(ChartTypeChange typeChange);
}
