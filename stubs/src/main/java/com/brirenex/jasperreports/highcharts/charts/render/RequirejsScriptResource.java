/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.render.RequirejsScriptResource,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.render;

public class RequirejsScriptResource {
}
