/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.render.ScriptResource,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.render;

public class ScriptResource {

    private String resourceLocation;

    public String getResourceLocation() {
        return resourceLocation;
    }

    public void setResourceLocation(String resourceLocation) {
        this.resourceLocation = resourceLocation;
    }
}
