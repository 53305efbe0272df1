/*
 * Makes a chart follow a table report. The group, measures, theme and properties are read from the
 * wrapped AdhocTableState and are not stored here. The setters for group, measures, field list and
 * title are overridden to do nothing. Because getParentState returns the table state, the
 * inherited space calculation and legend-label code use the table's page size and columns.
 */
package com.brirenex.ji.adhoc;

import java.util.List;

public class AdhocChartForTableState extends AdhocChartState {
    private static final int INTER_COMPONENT_PADDING = 15;

    private AdhocTableState tableState;

    static {
        chartRenderers.put("bar", new AdhocBarChart());
        chartRenderers.put("line", new AdhocLineChart());
        chartRenderers.put("area", new AdhocAreaChart());
        chartRenderers.put("pie", new AdhocPieChart());
    }

    public AdhocChartForTableState(AdhocTableState tableState) {
        super();

        this.tableState = tableState;
    }

    public AdhocGroup getGroup() {
        // Only the table's first group, at index 0, serves as the chart's category.
        return tableState.getGroup(0);
    }

    public void setGroup(String name) {
    }

    public void setGroup(AdhocGroup group) {
    }

    public void removeGroup() {
    }

    public List getMeasures() {
        return tableState.getColumnsWithSummaries();
    }

    public void setMeasures(List measures) {
    }

    public void insertMeasure(String names, int position) {
    }

    public void insertMeasureAsLast(String names) {
    }

    public void replaceMeasures(String name) {
    }

    public void addMeasure(AdhocColumn column) {
    }

    public void removeMeasure(int c) {
    }

    public void removeMeasure(String name) {
    }

    public void removeLastMeasure() {
    }

    public void moveMeasure(int c1, int c2) {
    }

    public void setMeasureMask(int index, String mask) {
    }

    public void setMeasureSummaryFunction(int index, String function) {
    }

    public void setFieldList(List allColumns) {
    }

    public void setChartTitle(String chartTitle) {
    }

    public String getPaperSize() {
        // Reads from the "table" section, while getProperty below reads the "chart" section and
        // setProperty passes no section at all.
        return tableState.getProperty("table", "paperSize");
    }

    public String getProperty(String name) {
        return tableState.getProperty("chart", name);
    }

    public void setProperty(String name, String value) {
        tableState.setProperty(name, value);
    }

    public String getTheme() {
        return tableState.getTheme();
    }

    public int getVerticalChartPadding() {
        return 20;
    }

    public int getTotalVerticalPadding() {
        // With a vertical margin of 10 this gives 20 + 20 + 50 + 40 = 130, against 20 + 5 = 25 in
        // the base class.
        return verticalMargin * 2 +
                getVerticalChartPadding() +
                50 +
                40;
    }

    public AdhocState getParentState() {
        return tableState;
    }
}
