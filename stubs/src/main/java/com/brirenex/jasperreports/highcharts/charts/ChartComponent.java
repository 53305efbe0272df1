/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.ChartComponent,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts;

import com.brirenex.jasperreports.highcharts.charts.settings.ChartSetting;

import java.util.List;

import net.sf.jasperreports.engine.component.Component;

public interface ChartComponent extends Component {

    String getType();

    List<ChartSetting> getChartSettings();
}
