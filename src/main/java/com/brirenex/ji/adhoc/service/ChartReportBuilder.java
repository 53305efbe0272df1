/*
 * Builds a JasperReports design for an ad hoc chart on top of the report returned by the base
 * builder. getJasperDesign takes that design and adds, in order, per-measure variables to the main
 * dataset, a null filter on the grouping field for XY and time series charts, a report group on
 * that field, the title, and one chart element in the title band. The dataset kind, customizer
 * class, plot settings and axis formats are all chosen from the chart state in the inherited state
 * field. Fonts and colors are copied from named styles that the design must define. Variable names
 * created here must match the names the series builders later pass to getVariableRef, so the
 * measure-name-plus-index naming is shared between the variable and dataset methods.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.ChartGradient;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.charts.JRCommonLinePlot;
import net.sf.jasperreports.charts.design.JRDesignCategoryDataset;
import net.sf.jasperreports.charts.design.JRDesignCategoryPlot;
import net.sf.jasperreports.charts.design.JRDesignCategorySeries;
import net.sf.jasperreports.charts.design.JRDesignPie3DPlot;
import net.sf.jasperreports.charts.design.JRDesignPieDataset;
import net.sf.jasperreports.charts.design.JRDesignScatterPlot;
import net.sf.jasperreports.charts.design.JRDesignTimeSeries;
import net.sf.jasperreports.charts.design.JRDesignTimeSeriesDataset;
import net.sf.jasperreports.charts.design.JRDesignTimeSeriesPlot;
import net.sf.jasperreports.charts.design.JRDesignXyDataset;
import net.sf.jasperreports.charts.design.JRDesignXySeries;
import net.sf.jasperreports.charts.type.PlotOrientationEnum;
import net.sf.jasperreports.charts.util.JRAxisFormat;
import net.sf.jasperreports.engine.JRChartPlot;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.base.JRBaseChartPlot;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignChart;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignFont;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignHyperlink;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;

/**
 * Each public entry point reads the inherited state and compiledQuery, so init must have run
 * before getJasperDesign is called.
 */
public class ChartReportBuilder extends AbstractReportBuilder {

    /**
     * Maps a detailed chart type key to the byte code handed to the JRDesignChart constructor in
     * addChart. A key missing from this table yields null there. The map is static, so every
     * instance shares one table.
     */
    final protected static Map<String, Byte> chartTypeTags = new HashMap<String, Byte>();

    /**
     * Because put replaces the value of an existing key, building more instances leaves the same
     * eleven entries in the shared table.
     */
    public ChartReportBuilder() {
        // detailed chart type -> JasperReports chart type code
        chartTypeTags.put("pie", (byte) 8);
        chartTypeTags.put("bar", (byte) 2);
        chartTypeTags.put("barStacked", (byte) 11);
        chartTypeTags.put("pieFlat", (byte) 9);
        chartTypeTags.put("barFlat", (byte) 3);
        chartTypeTags.put("barFlatStacked", (byte) 12);
        chartTypeTags.put("line", (byte) 7);
        chartTypeTags.put("area", (byte) 1);
        chartTypeTags.put("areaStacked", (byte) 20);
        chartTypeTags.put("scatter", (byte) 10);
        chartTypeTags.put("timeSeries", (byte) 16);
    }

    //--- Methods ---//

    @Override
    public void init(
            AdhocUnifiedState state,
            CompiledQuery compiledQuery,
            JasperDesign theme,
            Map jrmxmlProperties) throws Exception {
        // No chart-specific setup happens here; all chart choices are read later, while
        // getJasperDesign runs.
        super.init(state, compiledQuery, theme, jrmxmlProperties);
    }

    @Override
    public JasperDesign getJasperDesign() throws Exception {
        JasperDesign report = super.getJasperDesign();
        // Variables come first because the category and pie series built in addChart refer to them
        // by name through getVariableRef.
        addChartMeasureVariables(report.getMainDesignDataset());
        addXAxisNullFilterExpression(report.getMainDesignDataset());
        // Summary variables reset on a group that carries only this same name, so the report group
        // defined here is what they bind to.
        addChartGroup(report, getFieldRef(state.getGroup().getName()));
        addTitle(report);
        // The chart goes in last, so it is placed into the title band after addTitle has run.
        addChart(report);
        return report;
    }

    /**
     * With summaries, each valid measure gets a group-reset aggregate variable named measure name
     * plus list position (for example "Sales0", "Cost1"). Without them, each gets a plain Number
     * variable named just the measure name, whose expression is the column's field expression.
     */
    protected void addChartMeasureVariables(JRDesignDataset dataset) throws Exception {
        boolean useSummaries = state.getChartState().getChartRenderer().useSummaries();
        List<AdhocColumn> measures;
        if (useSummaries) {
            measures = state.getValidMeasures();
        } else {
            measures = state.getUniqueMeasures();
        }
        int i = 0;
        for (AdhocColumn measure : measures) {
            // Entries that fail the validity check get no variable, but they still advance the
            // position counter below.
            if (state.isValidMeasure(measure)) {
                AdhocField field = null;
                if (!isAverageSQL(measure)) {
                    field = compiledQuery.getAggregatedField(measure);
                }
                if (state.getChartState().getChartRenderer().useSummaries()) {
                    // The suffix i is the list position, not a count of valid measures. For
                    // example, in a list [A valid, B invalid, C valid] this gives A0 and C2.
                    addChartMeasureGroupCalculation(dataset, state.getGroup(), measure, measure.getName() + i);
                } else {
                    JRDesignVariable variable = new JRDesignVariable();
                    variable.setName(measure.getName());
                    variable.setValueClassName(Number.class.getName());
                    variable.setExpression(new JRDesignExpression(getColumnFieldExpression(measure)));
                    dataset.addVariable(variable);
                }
            }
            // The counter advances for every entry, so it always equals the entry's index in the
            // chosen list.
            i++;
        }
    }

    /**
     * XY and time series charts plot the grouping field as the x value or time period. This filter
     * drops rows where that field is null, giving an expression like Boolean.valueOf(field ref !=
     * null).
     */
    protected void addXAxisNullFilterExpression(JRDesignDataset dataset) {
        if (state.getChartState().isXYDataType() || state.getChartState().isTimeSeriesDataType()) {
            dataset.setFilterExpression( new JRDesignExpression("Boolean.valueOf(" + getFieldRef(state.getGroup().getName()) + " != null)") );
        }
    }

    /**
     * Adds a report group keyed on the grouping field expression; its name equals the adhoc group
     * name that the aggregate variables use as their reset group.
     */
    protected void addChartGroup(JasperDesign report, String groupRef) throws JRException {
        JRDesignGroup group = new JRDesignGroup();
        group.setName(state.getGroup().getName());
        group.setExpression(new JRDesignExpression(groupRef));
        report.addGroup(group);
    }

    protected void addChart(JasperDesign report) throws Exception {
        // A detailed type that is not in the table gives null here, and unboxing it when the chart
        // is constructed then throws NullPointerException.
        Byte chartType = chartTypeTags.get(state.getChartState().getDetailedChartType());
        JRStyle chartTitleFont = report.getStylesMap().get("ChartTitle");
        JRStyle chartContextStyle = report.getStylesMap().get("ChartContext");
        // The ChartContext style is read only when background fill is on; otherwise the background
        // is plain white.
        Color chartBackColor = state.getChartState().getBackgroundFilled() ? chartContextStyle.getBackcolor() : Color.white;

        // The byte code fixes which dataset and plot classes the chart holds. The casts in the
        // dataset and plot methods rely on it matching the data type flags in the chart state.
        JRDesignChart chart = new JRDesignChart(report, chartType.byteValue());
        chart.setShowLegend(state.getChartState().getDisplayLegend());
        // REPORT evaluation renders the chart after the whole dataset has been iterated, so it
        // sees every group value and the final variable values.
        chart.setEvaluationTime(EvaluationTimeEnum.REPORT);
        chart.setHyperlinkTarget(HyperlinkTargetEnum.SELF);
        chart.setTheme("default");//TODO configurable chart theme?
        chart.setMode(ModeEnum.OPAQUE);
        // Position is the stored offset plus a 5 pixel margin. Y also skips the title height; for
        // example, offsetY 10 with titleHeight 30 gives y = 45.
        chart.setX(state.getChartState().getOffsetX() + 5);
        chart.setY(state.getChartState().getOffsetY() + titleHeight + 5);
        chart.setWidth(state.getChartState().getChartWidth());
        chart.setHeight(state.getChartState().getChartHeight());
        chart.setKey("element-1");
        chart.setBackcolor(chartBackColor);
        chart.setTitleColor(chartTitleFont.getForecolor());
        // The title font copies name, PDF font, size and bold from the ChartTitle style, and fixes
        // italic, underline, strike-through and embedding off.
        JRDesignFont titleFont = new JRDesignFont(null);
        titleFont.setFontName(chartTitleFont.getFontName());
        titleFont.setPdfFontName(chartTitleFont.getPdfFontName());
        titleFont.setFontSize(chartTitleFont.getFontsize());
        titleFont.setBold(chartTitleFont.isBold());
        titleFont.setItalic(false);
        titleFont.setUnderline(false);
        titleFont.setStrikeThrough(false);
        titleFont.setPdfEmbedded(false);
        titleFont.setPdfEncoding("Cp1252");
        chart.setTitleFont(titleFont);
        // Wrapping the title in double quotes turns it into a constant string expression evaluated
        // at fill time.
        chart.setTitleExpression(new JRDesignExpression("\"" + state.getChartState().getChartTitle() + "\""));
        // The gradient direction travels as a chart property and is set only when a gradient other
        // than NONE is selected.
        if (state.getChartState().getGradientEnum() != ChartGradient.NONE) {
            chart.getPropertiesMap().setProperty("com.brirenex.ji.adhoc.jr.chart.background.gradient.direction", state.getChartState().getGradient());
        }

        // The dataset is filled before the plot is configured. The plot setup then casts
        // chart.getPlot() to the class implied by the same data type flags.
        setDataSet(chart);
        setChartPlot(report, chart);
        // Legend font and colors are set only when the legend is shown; otherwise the chart keeps
        // its defaults.
        if (state.getChartState().getDisplayLegend()) {
            setLegend(report, chart);
        }

        chart.setHyperlinkTooltipExpression(new JRDesignExpression("\"Chart\""));//TODO use title?

        ((JRDesignBand) report.getTitle()).addElement(chart);
    }

    /**
     * Returns the name of a group summary variable for a field, adding it if no variable of that
     * name exists. If the field maps to a column whose aggregate function equals aggFunction, the
     * name reuses the measure scheme (column name plus valid index, such as "Sales1"), so it
     * coincides with a variable added for that measure. Otherwise the name comes from the group,
     * field name and function.
     */
    private String addChartFieldGroupCalculation(JRDesignDataset dataset,
                                                 AdhocGroup group, AdhocField field, String aggFunction,
                                                 boolean forceAggregation) throws Exception {
        String varName;
        AdhocColumn column = compiledQuery.getDataStrategy().getColumnForField(field.getName());
        if (column != null && column.hasFunction() && equals(compiledQuery.getAggregateFunction(column), aggFunction)) {
            // The index is -1 when the column is not found among the state's measures, which
            // switches naming to the group-based form.
            int validIdx = getValidMeasureIndex(column);// only valid measures are counted
            if (validIdx >= 0) {
                varName = column.getName() + validIdx;
            } else {
                varName = getGroupFieldVariableName(group, column.getUniqueName(), compiledQuery.getAggregateFunction(column));
            }
            // The column's own aggregate field names, function and function type are used here,
            // not the values passed in.
            addFieldGroupSummaryVar(dataset, group, compiledQuery.getAggregateFieldNames(column),
                    varName,
                    compiledQuery.getAggregateFunction(column),
                    column.getType(), column.getFunctionType(), forceAggregation);
        } else {
            // Without a matching column, the field itself is aggregated with the requested
            // function, and the data strategy supplies the result type.
            varName = getGroupFieldVariableName(group, field.getName(), aggFunction);
            addFieldGroupSummaryVar(dataset, group, new String[]{field.getName()}, varName, aggFunction,
                    field.getType(), compiledQuery.getDataStrategy().getFieldAggregationType(field, aggFunction),
                    forceAggregation);
        }

        return varName;
    }

    /**
     * Adds a group-reset aggregate for one measure under the given name. The measure's function
     * type (with the true flag) becomes the variable's value class, and aggregation is not forced.
     */
    private void addChartMeasureGroupCalculation(JRDesignDataset dataset,
                                                 AdhocGroup group, AdhocColumn measure, String varName) throws Exception {
        addFieldGroupSummaryVar(dataset, group, compiledQuery.getAggregateFieldNames(measure), varName,
                compiledQuery.getAggregateFunction(measure), measure.getType(),
                measure.getFunctionType(true), false);
    }

    /**
     * Builds the per-row expression for a column from its aggregate field name, function, type and
     * function type; the non-summary variables use this as their expression.
     */
    private String getColumnFieldExpression(AdhocColumn col) throws Exception {
        return getFieldExpression(compiledQuery.getAggregateFieldName(col),
                compiledQuery.getAggregateFunction(col), col.getType(), col.getFunctionType());
    }

    /**
     * A pie is tested first, so a pie chart always gets a pie dataset whatever the data type flags
     * say. Each branch pairs a customizer class name with the dataset builder whose cast matches
     * that chart family.
     */
    private void setDataSet(JRDesignChart chart) throws Exception {
        if (isPieChart()) {
            chart.setCustomizerClass("com.brirenex.ji.adhoc.jr.PieChartCustomizer");
            setPieDataset(chart);
        } else if (state.getChartState().isXYDataType()) {
            chart.setCustomizerClass("com.brirenex.ji.adhoc.jr.XYSeriesChartCustomizer");
            setXYDataset(chart);
        } else if (state.getChartState().isTimeSeriesDataType()) {
            chart.setCustomizerClass("com.brirenex.ji.adhoc.jr.TimeSeriesChartCustomizer");
            setTimeSeriesDataset(chart);
        } else {
            chart.setCustomizerClass("com.brirenex.ji.adhoc.jr.CategoryChartCustomizer");
            setChartCategoryDataset(chart);
        }
    }

    private void setChartPlot(JasperDesign report, JRDesignChart chart) {
        // Only 3D pies get depth and a circular shape; flat pies fall to the generic branch, which
        // does nothing for them because a pie plot is not a line plot.
        if (isPieChart() && state.getChartState().isThreeD()) {
            JRDesignPie3DPlot piePlot = (JRDesignPie3DPlot) chart.getPlot();
            // Inside this branch isThreeD is already true, so the depth factor set is 0.05.
            piePlot.setDepthFactor(state.getChartState().isThreeD() ? 0.05 : 0);
            piePlot.setCircular(true);

        } else {
            JRChartPlot chartPlot = chart.getPlot();
            // Only plots that implement JRCommonLinePlot can toggle lines and shapes. Each toggle
            // is also gated by what the renderer allows, so the plot default stays otherwise.
            JRCommonLinePlot commonLinePlot = chartPlot instanceof JRCommonLinePlot ? (JRCommonLinePlot) chartPlot : null;
            if (commonLinePlot != null) {
                if (state.getChartState().getChartRenderer().canHaveLines()) {
                    commonLinePlot.setShowLines(state.getChartState().getHasLines());
                }
                if (state.getChartState().getChartRenderer().canHavePoints()) {
                    commonLinePlot.setShowShapes(state.getChartState().getHasPoints());
                }
            }
        }
        // ToDo axis tick label format

        setPlot(report, chart.getPlot());
        // XY charts use a scatter plot: the x axis reuses the category axis styling, and the y
        // axis takes its tick mask from the first valid measure.
        if (state.getChartState().isXYDataType()) {
            JRDesignScatterPlot chartPlot = (JRDesignScatterPlot) chart.getPlot();

            chartPlot.setXAxisFormat(getCategoryAxisFormats(report));
            chartPlot.setXAxisLabelExpression(getXAxisLabelExpression());
            chartPlot.setYAxisLabelExpression(getYAxisLabelExpression());
            chartPlot.setYAxisFormat(getYAxisFormats(report));
        } else if (state.getChartState().isTimeSeriesDataType()) {
            // Time series plots style the time axis like a category axis and the value axis like
            // the category chart value axis.
            JRDesignTimeSeriesPlot chartPlot = (JRDesignTimeSeriesPlot) chart.getPlot();

            chartPlot.setTimeAxisFormat(getCategoryAxisFormats(report));//TODO set tick label rotation
            chartPlot.setTimeAxisLabelExpression(getTimeAxisLabelExpression());
            chartPlot.setValueAxisLabelExpression(getValueLabelExpression());
            chartPlot.setValueAxisFormat(getValueAxisFormats(report));
        } else {
            // Pie plots have no axes, so they get no axis labels or formats.
            if (!isPieChart()) {
                JRDesignCategoryPlot categoryPlot = (JRDesignCategoryPlot) chart.getPlot();
                categoryPlot.setCategoryAxisLabelExpression(getCategoryLabelExpression());
                categoryPlot.setCategoryAxisFormat(getCategoryAxisFormats(report));
                categoryPlot.setValueAxisLabelExpression(getValueLabelExpression());
                categoryPlot.setValueAxisFormat(getValueAxisFormats(report));
            }
        }

    }

    /**
     * The legend background is always white, even when the chart background uses the ChartContext
     * color. The ChartLegend style must exist in the design.
     */
    private void setLegend(JasperDesign report, JRDesignChart chart) {
        Color chartBackColor = Color.white;
        JRStyle legendFormat = report.getStylesMap().get("ChartLegend");
        chart.setLegendColor(legendFormat.getForecolor());
        chart.setLegendBackgroundColor(chartBackColor);
        JRDesignFont legendFont = new JRDesignFont(null);
        legendFont.setFontName(legendFormat.getFontName());
        legendFont.setPdfFontName(legendFormat.getPdfFontName());
        legendFont.setFontSize(legendFormat.getFontsize());
        legendFont.setBold(legendFormat.isBold());
        legendFont.setItalic(false);
        legendFont.setUnderline(false);
        legendFont.setStrikeThrough(false);
        legendFont.setPdfEmbedded(false);
        legendFont.setPdfEncoding("Cp1252");
        chart.setLegendFont(legendFont);
    }

    /**
     * Counts valid measures up to and including the target, matching entries by reference
     * identity. For example, in [A valid, B invalid, C valid], C gives 1. A measure that is
     * absent, or an equal but distinct object, gives -1.
     */
    private int getValidMeasureIndex(AdhocColumn measure) {
        int validIdx = -1;
        for (int i = 0; i < state.getMeasures().size(); i++) {
            AdhocColumn stateMesure = state.getMeasure(i);

            if (state.isValidMeasure(stateMesure)) {
                validIdx++;
            }

            if (stateMesure == measure) {
                return validIdx;
            }
        }

        return -1;
    }

    /**
     * Computes the same name as addChartFieldGroupCalculation but adds no variable, so it can be
     * used to reference a variable created there.
     */
    private String getChartFieldGroupVarName(AdhocGroup group, AdhocField field, String aggFunction) {
        String varName;
        AdhocColumn column = compiledQuery.getDataStrategy().getColumnForField(field.getName());
        if (column != null && column.hasFunction() && equals(compiledQuery.getAggregateFunction(column), aggFunction)) {
            int validIdx = getValidMeasureIndex(column);// only valid measures are counted
            if (validIdx >= 0) {
                varName = column.getName() + validIdx;
            } else {
                varName = getGroupFieldVariableName(group, column.getUniqueName(), compiledQuery.getAggregateFunction(column));
            }
        } else {
            varName = getGroupFieldVariableName(group, field.getName(), aggFunction);
        }
        return varName;
    }

    /**
     * A variable name that already exists is skipped, so the first definition wins and repeat
     * calls are harmless. Only the first field name is aggregated, so the array must hold at least
     * one entry.
     */
    private void addFieldGroupSummaryVar(JRDesignDataset dataset,
                                         AdhocGroup group, String[] fieldNames, String varName, String aggFunction,
                                         String fieldType, String functionType,
                                         boolean forceAggregation) throws Exception {
        if (dataset.getVariablesMap().containsKey(varName)) {
            return;
        }
        addFieldGroupAggregateVar(dataset, group, fieldNames[0], varName,
                        aggFunction, fieldType, functionType);
    }

    /**
     * These four predicates test the general chart type string, while chartTypeTags is keyed by
     * the detailed chart type.
     */
    private boolean isPieChart() {
        return "2_pie".equals(state.getChartState().getChartType());
    }

    private boolean isBarChart() {
        return "1_bar".equals(state.getChartState().getChartType());
    }

    private boolean isLineChart() {
        return "3_line".equals(state.getChartState().getChartType());
    }

    private boolean isAreaChart() {
        return "4_area".equals(state.getChartState().getChartType());
    }

    //--- Pie Chart ---//

    private void setPieDataset(JRDesignChart chart) throws Exception {
        // The cast holds only when the chart was built with a pie type code.
        JRDesignPieDataset dataset = (JRDesignPieDataset) chart.getDataset();

        // Pie charts show a single measure: the first valid one.
        //
        AdhocColumn thisMeasure = state.getFirstValidMeasure();//TODO validate before charting
        AdhocField field = null;
        if (!isAverageSQL(thisMeasure)) {
            field = compiledQuery.getAggregatedField(thisMeasure);
        }

        // Refers to the variable named measure name followed by 0, the name
        // addChartMeasureVariables gives the first list entry when summaries are used.
        String measureExpression = getVariableRef(thisMeasure.getName() + 0);
        // This is Java source text that runs at fill time, formatting the summed value with the
        // measure's function mask and type under the report locale and time zone.
        String formattedMeasureExpr = "AdhocEngineServiceImpl.getInstance().formatValue(" + measureExpression + ", " + getJavaStringOrNull(thisMeasure.getFunctionMaskOrDefault())
                + ",\"" + thisMeasure.getFunctionType(true) + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})";

        // The slice label is built at fill time from the raw group value, the formatted measure,
        // the legend flag and the group's mask.
        String labelExpr = "com.brirenex.ji.adhoc.AdhocFormatHelper" + ".buildPieLabel(" + getFieldRef(state.getGroup().getName()) + "," + formattedMeasureExpr + ","
                + state.getChartState().getDisplayLegend() + ", " + getJavaStringOrNull(state.getGroup().getMask()) + ", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE} )";

        // Numeric and date keys become strings by concatenation; a null value becomes the string
        // "null". String keys map null to an empty string instead.
        if (state.getGroup().isNumeric() || state.getGroup().isDate()) {
            dataset.setKeyExpression(new JRDesignExpression(getFieldRef(state.getGroup().getName()) + " + \"\""));
        } else {
            dataset.setKeyExpression(new JRDesignExpression(getFieldRef(state.getGroup().getName()) + " == null ? \"\" : " + getFieldRef(state.getGroup().getName())));//deal with nulls in string field
        }
        dataset.setValueExpression(new JRDesignExpression(measureExpression));
        dataset.setLabelExpression(new JRDesignExpression(labelExpr));

        // Each slice's tooltip shows the same formatted measure value used in its label.
        JRDesignHyperlink sectionHyperlink = new JRDesignHyperlink();
        sectionHyperlink.setHyperlinkTooltipExpression(new JRDesignExpression(formattedMeasureExpr));
        dataset.setSectionHyperlink(sectionHyperlink);
    }

    //--- Format plot ---//

    private JRDesignExpression getXAxisLabelExpression() {
        // Returning null leaves the axis without a label.
        if (state.getChartState().getDisplayXAxisLabel()) {
            return new JRDesignExpression(state.getGroup().getLabelExpressionForJRXML(false));
        }

        return null;
    }

    private JRDesignExpression getYAxisLabelExpression() {
        // The label is legend label 0, so it is set only when exactly one measure exists and that
        // label describes the whole axis.
        if (state.getChartState().getDisplayYAxisLabel() && state.hasExactlyOneMeasure()) {
            return new JRDesignExpression(state.getChartState().getLegendLabelExpressionForJRXMLAtIndex(0));
        }

        return null;
    }

    private JRDesignExpression getTimeAxisLabelExpression() {
        // Same rule as the XY x axis: the group's label expression, or null when the x axis label
        // is hidden.
        if (state.getChartState().getDisplayXAxisLabel()) {
            return new JRDesignExpression(state.getGroup().getLabelExpressionForJRXML(false));
        }

        return null;
    }

    private JRDesignExpression getValueLabelExpression() {
        // Pies never get a value axis label, even if the y axis label flag is on.
        if (!isPieChart() && state.getChartState().getDisplayYAxisLabel() && state.hasExactlyOneMeasure()) {
            return new JRDesignExpression(state.getChartState().getLegendLabelExpressionForJRXMLAtIndex(0));
        }

        return null;
    }

    private JRDesignExpression getCategoryLabelExpression() {
        // The category axis label is the group's label expression, shown only for non-pie charts
        // with the x axis label enabled.
        if (!isPieChart() && state.getChartState().getDisplayXAxisLabel()) {
            return new JRDesignExpression(state.getGroup().getLabelExpressionForJRXML(false));
        }

        return null;
    }

    /**
     * Builds the scatter y axis format: label and tick colors and fonts from the two value axis
     * styles, and the tick mask from the first valid measure's plain mask.
     */
    private JRAxisFormat getYAxisFormats(JasperDesign report) {
        JRAxisFormat yAxisFormat = new JRAxisFormat();
        JRStyle valueLabelFormat = report.getStylesMap().get("ChartValueAxisLabelFormat");
        JRStyle valueTickFormat = report.getStylesMap().get("ChartValueAxisTickFormat");
        yAxisFormat.setLabelColor(valueLabelFormat.getForecolor());
        yAxisFormat.setTickLabelMask(state.getFirstValidMeasure().getMask());
        yAxisFormat.setTickLabelColor(valueTickFormat.getForecolor());
        JRDesignFont labelFont = new JRDesignFont(null);
        labelFont.setFontName(valueLabelFormat.getFontName());
        labelFont.setPdfFontName(valueLabelFormat.getPdfFontName());
        labelFont.setFontSize(valueLabelFormat.getFontsize());
        labelFont.setBold(valueLabelFormat.isBold());
        labelFont.setItalic(false);
        labelFont.setUnderline(false);
        labelFont.setStrikeThrough(false);
        labelFont.setPdfEmbedded(false);
        labelFont.setPdfEncoding("Cp1252");
        yAxisFormat.setLabelFont(labelFont);
        JRDesignFont tickLabelFont = new JRDesignFont(null);
        tickLabelFont.setFontName(valueTickFormat.getFontName());
        tickLabelFont.setPdfFontName(valueTickFormat.getPdfFontName());
        tickLabelFont.setFontSize(valueTickFormat.getFontsize());
        tickLabelFont.setBold(valueTickFormat.isBold());
        tickLabelFont.setItalic(false);
        tickLabelFont.setUnderline(false);
        tickLabelFont.setStrikeThrough(false);
        tickLabelFont.setPdfEmbedded(false);
        tickLabelFont.setPdfEncoding("Cp1252");
        yAxisFormat.setTickLabelFont(tickLabelFont);
        return yAxisFormat;
    }

    private JRAxisFormat getValueAxisFormats(JasperDesign report) {
        // with summaries use the function mask, consistent with the tooltip format
        String mask = state.getChartState().getChartRenderer().useSummaries() ? state.getFirstValidMeasure().getFunctionMaskOrDefault() :
                state.getFirstValidMeasure().getMask();
        // The mask is computed before this check, so the first valid measure is read even for
        // pies, which then get null.
        if (!isPieChart()) {
            JRAxisFormat valueAxisFormat = new JRAxisFormat();
            JRStyle valueLabelFormat = report.getStylesMap().get("ChartValueAxisLabelFormat");
            JRStyle valueTickFormat = report.getStylesMap().get("ChartValueAxisTickFormat");
            valueAxisFormat.setLabelColor(valueLabelFormat.getForecolor());
            valueAxisFormat.setTickLabelMask(mask);
            valueAxisFormat.setTickLabelColor(valueTickFormat.getForecolor());
            JRDesignFont labelFont = new JRDesignFont(null);
            labelFont.setFontName(valueLabelFormat.getFontName());
            labelFont.setPdfFontName(valueLabelFormat.getPdfFontName());
            labelFont.setFontSize(valueLabelFormat.getFontsize());
            labelFont.setBold(valueLabelFormat.isBold());
            labelFont.setItalic(false);
            labelFont.setUnderline(false);
            labelFont.setStrikeThrough(false);
            labelFont.setPdfEmbedded(false);
            labelFont.setPdfEncoding("Cp1252");
            valueAxisFormat.setLabelFont(labelFont);
            JRDesignFont tickLabelFont = new JRDesignFont(null);
            tickLabelFont.setFontName(valueTickFormat.getFontName());
            tickLabelFont.setPdfFontName(valueTickFormat.getPdfFontName());
            tickLabelFont.setFontSize(valueTickFormat.getFontsize());
            tickLabelFont.setBold(valueTickFormat.isBold());
            tickLabelFont.setItalic(false);
            tickLabelFont.setUnderline(false);
            tickLabelFont.setStrikeThrough(false);
            tickLabelFont.setPdfEmbedded(false);
            tickLabelFont.setPdfEncoding("Cp1252");
            valueAxisFormat.setTickLabelFont(tickLabelFont);
            return valueAxisFormat;
        }

        return null;
    }

    /**
     * Category axis formats set colors and fonts only; no tick mask is applied to category, x or
     * time axes.
     */
    private JRAxisFormat getCategoryAxisFormats(JasperDesign report) {
        if (!isPieChart()) {
            JRAxisFormat categoryAxisFormat = new JRAxisFormat();
            JRStyle categoryLabelFormat = report.getStylesMap().get("ChartCategoryAxisLabelFormat");
            JRStyle categoryTickFormat = report.getStylesMap().get("ChartCategoryAxisTickFormat");
            categoryAxisFormat.setLabelColor(categoryLabelFormat.getForecolor());
            categoryAxisFormat.setTickLabelColor(categoryTickFormat.getForecolor());
            JRDesignFont labelFont = new JRDesignFont(null);
            labelFont.setFontName(categoryLabelFormat.getFontName());
            labelFont.setPdfFontName(categoryLabelFormat.getPdfFontName());
            labelFont.setFontSize(categoryLabelFormat.getFontsize());
            labelFont.setBold(categoryLabelFormat.isBold());
            labelFont.setItalic(false);
            labelFont.setUnderline(false);
            labelFont.setStrikeThrough(false);
            labelFont.setPdfEmbedded(false);
            labelFont.setPdfEncoding("Cp1252");
            categoryAxisFormat.setLabelFont(labelFont);
            JRDesignFont tickLabelFont = new JRDesignFont(null);
            tickLabelFont.setFontName(categoryTickFormat.getFontName());
            tickLabelFont.setPdfFontName(categoryTickFormat.getPdfFontName());
            tickLabelFont.setFontSize(categoryTickFormat.getFontsize());
            tickLabelFont.setBold(categoryTickFormat.isBold());
            tickLabelFont.setItalic(false);
            tickLabelFont.setUnderline(false);
            tickLabelFont.setStrikeThrough(false);
            tickLabelFont.setPdfEmbedded(false);
            tickLabelFont.setPdfEncoding("Cp1252");
            categoryAxisFormat.setTickLabelFont(tickLabelFont);
            return categoryAxisFormat;
        }

        return null;
    }

    private void setPlot(JasperDesign report, JRChartPlot plot) {
        if (isPieChart()) {
            // Pie labels rotate to 135 degrees. Other charts use -45 degrees and a fully
            // transparent plot background, so the chart's backcolor shows through.
            plot.setLabelRotation(135.0d);
        } else {
            if (isBarChart()) {
                // Only bar charts follow the vertical/horizontal setting.
                plot.setOrientation(state.getChartState().getIsVertical() ? PlotOrientationEnum.VERTICAL : PlotOrientationEnum.HORIZONTAL);
            }
            if (isAreaChart() && !state.getChartState().isStacked()) {
                // Unstacked area series can overlap, so they are drawn at half opacity to keep the
                // rear series visible.
                plot.setForegroundAlpha(0.5f);
            }
            plot.setLabelRotation(-45.0d);
            plot.setBackgroundAlpha(0.0f);
        }
        // The series index counts every style in the list, not only the color styles. For example,
        // [Title, ChartSeriesColor1, ChartSeriesColor2] gives series colors at indexes 1 and 2.
        int i = 0;
        for (JRStyle style : report.getStylesList()) {
            if (style.getName().startsWith("ChartSeriesColor")) {
                plot.addSeriesColor(new JRBaseChartPlot.JRBaseSeriesColor(i, style.getBackcolor()));
            }
            i++;
        }
    }

    //--- Generic Measures ---//

    private void setXYDataset(JRDesignChart chart) throws Exception {
        // Adds one XY series per valid measure; the valid-measure count selects the legend label,
        // since labels follow the measure order in the chart state.
        JRDesignXyDataset dataset = (JRDesignXyDataset) chart.getDataset();

        int validMeasureIndex = -1;
        for (int i = 0; i < state.getMeasures().size(); i++) {
            AdhocColumn measure = state.getMeasure(i);

            if (state.isValidMeasure(measure)) { //Only valid measurement fields can be charted
                validMeasureIndex++;
                String legendLabel = state.getChartState().getLegendLabelExpressionForJRXMLAtIndex(validMeasureIndex); // Labels are on the same order as the measures in the chart state
                AdhocField field = null;
                if (!isAverageSQL(measure)) {
                    field = compiledQuery.getAggregatedField(measure);
                }
                // The y value refers to a variable named by the bare measure name, the form
                // addChartMeasureVariables uses when summaries are off.
                String measureExpression = getVariableRef(measure.getName());
                JRDesignXySeries xySeries = new JRDesignXySeries();
                xySeries.setSeriesExpression(new JRDesignExpression(legendLabel));
                // The x value is the raw grouping field; rows where it is null have already been
                // removed by the dataset filter.
                xySeries.setXValueExpression(new JRDesignExpression(getFieldRef(state.getGroup().getName())));
                xySeries.setYValueExpression(new JRDesignExpression(measureExpression));
                dataset.addXySeries(xySeries);
            }
        }
    }

    private void setTimeSeriesDataset(JRDesignChart chart) throws Exception {
        // Adds one time series per valid measure, using the same legend label and variable naming
        // as the XY case.
        JRDesignTimeSeriesDataset dataset = (JRDesignTimeSeriesDataset) chart
                .getDataset();

        int validMeasureIndex = -1;
        for (int i = 0; i < state.getMeasures().size(); i++) {
            AdhocColumn measure = state.getMeasure(i);

            if (state.isValidMeasure(measure)) { //Only valid measurement fields can be charted
                validMeasureIndex++;
                String legendLabel = state.getChartState()
                        .getLegendLabelExpressionForJRXMLAtIndex(validMeasureIndex); // Labels are on the same order as the measures in the chart state
                AdhocField field = null;
                if (!isAverageSQL(measure)) {
                    field = compiledQuery.getAggregatedField(measure);
                }
                String measureExpression = getVariableRef(measure.getName());
                JRDesignTimeSeries timeSeries = new JRDesignTimeSeries();
                timeSeries.setSeriesExpression(new JRDesignExpression(
                        legendLabel));
                // The time period is the raw grouping field value, with no conversion applied.
                timeSeries.setTimePeriodExpression(new JRDesignExpression(
                                getFieldRef(state.getGroup().getName())));//TODO convert integer
                timeSeries.setValueExpression(new JRDesignExpression(
                        measureExpression));
                dataset.addTimeSeries(timeSeries);
            }
        }
    }

    private void setChartCategoryDataset(JRDesignChart chart) throws Exception {
        // The category expression formats the group value as text with the group's mask and type,
        // so every category key is a string.
        JRDesignCategoryDataset dataset = (JRDesignCategoryDataset) chart.getDataset();
        String formattedGroupExpr = "AdhocEngineServiceImpl.getInstance().formatValue("
                + getFieldRef(state.getGroup().getName()) + ", " + getJavaStringOrNull(state.getGroup().getMask()) + ",\"" + state.getGroup().getType() + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})";

        int validMeasureIndex = -1;
        for (int i = 0; i < state.getMeasures().size(); i++) {
            AdhocColumn measure = state.getMeasure(i);

            if (state.isValidMeasure(measure)) { //Only valid measurement fields can be charted
                validMeasureIndex++;

                String legendLabel = state.getChartState().getLegendLabelExpressionForJRXMLAtIndex(validMeasureIndex);
                // Labels are on the same order as the measures in the chart state
                AdhocField field = null;
                if (!isAverageSQL(measure)) {
                    field = compiledQuery.getAggregatedField(measure);
                }
                // The value refers to measure name plus valid index. For example, [A valid, B
                // invalid, C valid] gives A0 and C1.
                String measureExpression = getVariableRef(measure.getName() + validMeasureIndex);

                // The tooltip formats the same variable with the measure's function mask and
                // function type, in line with the value axis mask used when summaries are on.
                String formattedMeasureExpr = "AdhocEngineServiceImpl.getInstance().formatValue("
                        + measureExpression + ", " + getJavaStringOrNull(measure.getFunctionMaskOrDefault()) +
                        ",\"" + measure.getFunctionType(true) + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})";

                JRDesignCategorySeries categorySeries = new JRDesignCategorySeries();
                categorySeries.setSeriesExpression(new JRDesignExpression(legendLabel));
                categorySeries.setCategoryExpression(new JRDesignExpression(formattedGroupExpr));// always treat it as text
                categorySeries.setValueExpression(new JRDesignExpression(measureExpression));

                // Each data item gets a tooltip hyperlink showing its formatted value.
                JRDesignHyperlink hyperlink = new JRDesignHyperlink();
                hyperlink.setHyperlinkTooltipExpression(new JRDesignExpression(formattedMeasureExpr));
                categorySeries.setItemHyperlink(hyperlink);
                dataset.addCategorySeries(categorySeries);
            }
        }
    }

    /**
     * Creates a variable that resets at each break of the named group. The reset group is a fresh
     * JRDesignGroup holding only the name, which ties it to the report group from addChartGroup.
     * The function type string is the value class, and the calculation comes from the aggregate
     * function name.
     */
    private void addFieldGroupAggregateVar(JRDesignDataset dataset, AdhocGroup adhocGroup, String fieldName, String varName,
                                           String aggFunction, String fieldType, String functionType) throws JRException {
        //TODO use strategy for aggregate expression
        String fieldExpression = getFieldExpression(fieldName, aggFunction, fieldType, functionType);

        JRDesignVariable variable = new JRDesignVariable();
        variable.setName(varName);
        variable.setValueClassName(functionType);
        variable.setResetType(ResetTypeEnum.GROUP);
        JRDesignGroup group = new JRDesignGroup();
        group.setName(adhocGroup.getName());
        variable.setResetGroup(group);
        variable.setCalculation(getVariableCalculation(aggFunction));
        variable.setExpression(new JRDesignExpression(fieldExpression));
        dataset.addVariable(variable);
    }

    /**
     * Maps an aggregate function name to a JasperReports calculation: null gives null, CountAll
     * gives COUNT, and CountDistinct gives DISTINCT_COUNT.
     */
    protected CalculationEnum getVariableCalculation(String aggregateFunction) {
        if (aggregateFunction == null) {
            return null;
        }
        if (aggregateFunction.equals(AggregateCreator.Function.CountAll.name())) {
            return CalculationEnum.COUNT;
        } else if (aggregateFunction.equals(AggregateCreator.Function.CountDistinct.name())) {
            return CalculationEnum.DISTINCT_COUNT;
        }
        // Any other name is passed to CalculationEnum.getByName unchanged, so it must match a
        // calculation name exactly.
        return CalculationEnum.getByName(aggregateFunction);
    }

}
