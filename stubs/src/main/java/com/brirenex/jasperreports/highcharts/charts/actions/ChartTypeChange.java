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

    private ChartComponent chart;
    private ChangeChartTypeData changeChartTypeData;
    private ReportContext reportContext;
    private final List<String> errors = new ArrayList<String>();

    public ChartComponent getChart() {
        return chart;
    }

    public void setChart(ChartComponent chart) {
        this.chart = chart;
    }

    public ChangeChartTypeData getChangeChartTypeData() {
        return changeChartTypeData;
    }

    public void setChangeChartTypeData(ChangeChartTypeData changeChartTypeData) {
        this.changeChartTypeData = changeChartTypeData;
    }

    public ReportContext getReportContext() {
        return reportContext;
    }

    public void setReportContext(ReportContext reportContext) {
        this.reportContext = reportContext;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * The requested change: which chart component, and the chart type asked for.
     */
    public static class ChangeChartTypeData {

        private String chartComponentUuid;
        private String chartType;

        public String getChartComponentUuid() {
            return chartComponentUuid;
        }

        public void setChartComponentUuid(String chartComponentUuid) {
            this.chartComponentUuid = chartComponentUuid;
        }

        public String getChartType() {
            return chartType;
        }

        public void setChartType(String chartType) {
            this.chartType = chartType;
        }
    }
}
