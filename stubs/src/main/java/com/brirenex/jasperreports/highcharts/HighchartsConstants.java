/*
 * Stand-in for com.brirenex.jasperreports.highcharts.HighchartsConstants,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts;

import net.sf.jasperreports.engine.component.ComponentKey;

public class HighchartsConstants {

    public static final ComponentKey DEFAULT_COMPONENT_KEY =
            new ComponentKey("http://brirenex.com/jasperreports/highcharts", "hc", "chart");
}
