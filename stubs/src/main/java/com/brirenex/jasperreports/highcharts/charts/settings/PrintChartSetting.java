/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.settings.PrintChartSetting,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.settings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PrintChartSetting implements Serializable {

    private final Map<String, Object> propertyValues = new HashMap<String, Object>();

    public Map<String, Object> getPropertyValues() {
        return propertyValues;
    }
}
