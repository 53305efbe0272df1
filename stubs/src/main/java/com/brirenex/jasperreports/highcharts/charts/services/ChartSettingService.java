/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.services.ChartSettingService,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.services;

import com.brirenex.jasperreports.highcharts.charts.settings.ChartSettingContext;
import com.brirenex.jasperreports.highcharts.charts.settings.PrintChartSetting;

public interface ChartSettingService {

    void perform(ChartSettingContext context, PrintChartSetting chartSetting);
}
