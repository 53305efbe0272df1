/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.StandardChartComponent,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts;

import com.brirenex.jasperreports.highcharts.charts.settings.ChartSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRHyperlink;

public class StandardChartComponent implements ChartComponent, Serializable {

    private String type;
    private Integer preferredHeight;
    private JRHyperlink hyperlink;
    private final List<ChartSetting> chartSettings = new ArrayList<ChartSetting>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setType(ChartType type) {
        this.type = type == null ? null : type.getName();
    }

    public Integer getPreferredHeight() {
        return preferredHeight;
    }

    public void setPreferredHeight(Integer preferredHeight) {
        this.preferredHeight = preferredHeight;
    }

    public JRHyperlink getHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(JRHyperlink hyperlink) {
        this.hyperlink = hyperlink;
    }

    public List<ChartSetting> getChartSettings() {
        return chartSettings;
    }

    public void addChartSetting(ChartSetting chartSetting) {
        chartSettings.add(chartSetting);
    }
}
