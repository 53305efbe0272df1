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

    private final String chartType;
    private final String highchartsOptionsVariableName;
    private final JRGenericPrintElement chartElement;
    private final JRExporterContext exporterContext;
    private final StringBuilder script = new StringBuilder();
    private final Set<String> scriptResources = new LinkedHashSet<String>();
    private boolean highchartsOptionsCreated;

    public ChartSettingContext(String chartType, String highchartsOptionsVariableName,
            JRGenericPrintElement chartElement, JRExporterContext exporterContext) {
        this.chartType = chartType;
        this.highchartsOptionsVariableName = highchartsOptionsVariableName;
        this.chartElement = chartElement;
        this.exporterContext = exporterContext;
    }

    public String getChartType() {
        return chartType;
    }

    public String getHighchartsOptionsVariableName() {
        return highchartsOptionsVariableName;
    }

    public JRGenericPrintElement getChartElement() {
        return chartElement;
    }

    public JRExporterContext getExporterContext() {
        return exporterContext;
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
