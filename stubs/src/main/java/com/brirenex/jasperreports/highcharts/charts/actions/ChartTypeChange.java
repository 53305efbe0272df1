/*
 * Stand-in for com.brirenex.jasperreports.highcharts.charts.actions.ChartTypeChange,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.highcharts.charts.actions;

import com.brirenex.jasperreports.highcharts.charts.ChartComponent;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.ReportContext;

public class ChartTypeChange {

    private final ChartComponent chart;
    private final ChangeChartTypeData changeChartTypeData;
    private final ReportContext reportContext;
    private final List<String> errors = new ArrayList<String>();

    public ChartTypeChange(ChartComponent chart, ChangeChartTypeData changeChartTypeData, ReportContext reportContext) {
        this.chart = chart;
        this.changeChartTypeData = changeChartTypeData;
        this.reportContext = reportContext;
    }

    public ChartComponent getChart() {
        return chart;
    }

    public ChangeChartTypeData getChangeChartTypeData() {
        return changeChartTypeData;
    }

    public ReportContext getReportContext() {
        return reportContext;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * The requested change: which chart component, and the chart type asked for.
     */
    public static class ChangeChartTypeData {

        private final String chartComponentUuid;
        private final String chartType;

        public ChangeChartTypeData(String chartComponentUuid, String chartType) {
            this.chartComponentUuid = chartComponentUuid;
            this.chartType = chartType;
        }

        public String getChartComponentUuid() {
            return chartComponentUuid;
        }

        public String getChartType() {
            return chartType;
        }
    }
}
