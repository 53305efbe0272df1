/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.settings.StandardChartSetting,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.settings;

import com.brirenex.jasperreports.highcharts.StandardChartProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StandardChartSetting implements ChartSetting, Serializable {

    private String name;
    private final List<StandardChartProperty> properties = new ArrayList<StandardChartProperty>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<StandardChartProperty> getProperties() {
        return properties;
    }

    public void addChartProperty(StandardChartProperty property) {
        properties.add(property);
    }
}
