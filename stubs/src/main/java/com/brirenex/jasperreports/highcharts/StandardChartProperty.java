/*
 * Stand-in for com.brirenex.jasperreports.highcharts.StandardChartProperty,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRExpression;

public class StandardChartProperty implements Serializable {

    private String name;
    private JRExpression valueExpression;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JRExpression getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(JRExpression valueExpression) {
        this.valueExpression = valueExpression;
    }
}
