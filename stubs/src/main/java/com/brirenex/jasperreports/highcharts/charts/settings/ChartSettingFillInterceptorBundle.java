/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.settings.ChartSettingFillInterceptorBundle,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.settings;

import com.brirenex.jasperreports.highcharts.charts.services.ChartSettingService;

public interface ChartSettingFillInterceptorBundle {

    String[] getChartSettingsServicesNames();

    ChartSettingService getChartSettingService(String chartSettingServiceName);

    ChartSettingFillInterceptor getFillInterceptor(String chartSettingServiceName);
}
