/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.settings.ChartSettingContext,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.settings;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.export.JRExporterContext;

public class ChartSettingContext {

    private String chartType;
    private String highchartsOptionsVariableName;
    private JRGenericPrintElement chartElement;
    private JRExporterContext exporterContext;
    private final StringBuilder script = new StringBuilder();
    private final Set<String> scriptResources = new LinkedHashSet<String>();
    private boolean highchartsOptionsCreated;

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getHighchartsOptionsVariableName() {
        return highchartsOptionsVariableName;
    }

    public void setHighchartsOptionsVariableName(String highchartsOptionsVariableName) {
        this.highchartsOptionsVariableName = highchartsOptionsVariableName;
    }

    public JRGenericPrintElement getChartElement() {
        return chartElement;
    }

    public void setChartElement(JRGenericPrintElement chartElement) {
        this.chartElement = chartElement;
    }

    public JRExporterContext getExporterContext() {
        return exporterContext;
    }

    public void setExporterContext(JRExporterContext exporterContext) {
        this.exporterContext = exporterContext;
    }

    public void appendScript(String text) {
        script.append(text);
    }

    public String getScript() {
        return script.toString();
    }

    public void addScriptResource(String scriptResourceKey) {
        scriptResources.add(scriptResourceKey);
    }

    public Set<String> getScriptResources() {
        return scriptResources;
    }

    public void markHighchartsOptionsCreated() {
        highchartsOptionsCreated = true;
    }

    public boolean isHighchartsOptionsCreated() {
        return highchartsOptionsCreated;
    }
}
