/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.settings.ChartSettingFillInterceptor,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.settings;

import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.component.FillContext;

public interface ChartSettingFillInterceptor {

    void printChartSettingCreated(FillContext fillContext, JRGenericPrintElement printElement,
            PrintChartSetting printSetting);
}
