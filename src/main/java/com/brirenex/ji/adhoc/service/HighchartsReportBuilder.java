/*
 * Builds a JasperReports design whose main element is a Highcharts chart component drawn from the
 * ad hoc chart state. getJasperDesign starts from the superclass design and sets XLS export
 * properties. It then adds either parameters or profile attributes, and calls addTitle and
 * addChart in that order. The two calls share the chartInTitleBand flag: addTitle sets it when it
 * creates a title band, and addChart reads it to choose the title or summary band. getChart
 * declares two hidden String parameters and wires them into a chart setting, and the static maps
 * translate ad hoc chart types into component chart types.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperreports.highcharts.HighchartsConstants;
import com.brirenex.jasperreports.highcharts.StandardChartProperty;
import com.brirenex.jasperreports.highcharts.charts.ChartType;
import com.brirenex.jasperreports.highcharts.charts.StandardChartComponent;
import com.brirenex.jasperreports.highcharts.charts.settings.StandardChartSetting;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignComponentElement;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignHyperlink;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;

/**
 * Class to build reports that make use of the JasperReports Highcharts chart component.
 */
public class HighchartsReportBuilder extends AbstractReportBuilder {

    /**
     * Lookup used by getChart to set the component type; a state type with no entry here gives the
     * chart a null type.
     */
    private static final Map<IntelligentChartStateDelegate.ChartType, ChartType> chartTypeTags =
            new HashMap<IntelligentChartStateDelegate.ChartType, ChartType>();
    /**
     * Overrides consulted first by getAdhocViewChartType only; getChart never reads this map.
     */
    private static final Map<IntelligentChartStateDelegate.ChartType, ChartType> adhocViewChartTypeTags =
            new HashMap<IntelligentChartStateDelegate.ChartType, ChartType>();

    /**
     * Checks the override map first, then falls back to chartTypeTags. For example, SPLINE_AREA
     * gives AREA_SPLINE_CHART here, while getChart uses STACKED_PERCENT_AREA_SPLINE_CHART; a type
     * in neither map returns null.
     */
    public static ChartType getAdhocViewChartType(IntelligentChartStateDelegate.ChartType iChartType) {
        return adhocViewChartTypeTags.containsKey(iChartType) ?
                adhocViewChartTypeTags.get(iChartType) : chartTypeTags.get(iChartType);
    }

    //whether to add the chart to the title band, iff no Title element is presented by the user
    private boolean chartInTitleBand = false;

    static {
        // Filled once when the class loads; the maps are never changed afterwards.
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.COLUMN,
                ChartType.COLUMN_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.STACKED_COLUMN,
                ChartType.STACKED_COLUMN_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.PERCENT_COLUMN,
                ChartType.STACKED_PERCENT_COLUMN_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.BAR,
                ChartType.BAR_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.STACKED_BAR,
                ChartType.STACKED_BAR_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.PERCENT_BAR,
                ChartType.STACKED_PERCENT_BAR_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.LINE,
                ChartType.LINE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPLINE,
                ChartType.SPLINE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.AREA,
                ChartType.AREA_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.STACKED_AREA,
                ChartType.STACKED_AREA_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.PERCENT_AREA,
                ChartType.STACKED_PERCENT_AREA_CHART);
        // The same key gets a different value in adhocViewChartTypeTags, so the two lookups
        // disagree for this type only.
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPLINE_AREA,
                ChartType.STACKED_PERCENT_AREA_SPLINE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.PIE,
                ChartType.PIE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.DUAL_LEVEL_PIE,
                ChartType.DUAL_LEVEL_PIE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SEMI_PIE,
                ChartType.SEMI_PIE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.LINE_TIME_SERIES,
                ChartType.TIME_SERIES_LINE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPLINE_TIME_SERIES,
                ChartType.TIME_SERIES_SPLINE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.AREA_TIME_SERIES,
                ChartType.TIME_SERIES_AREA_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPLINE_AREA_TIME_SERIES,
                ChartType.TIME_SERIES_AREA_SPLINE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.COLUMN_LINE,
                ChartType.COLUMN_LINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.COLUMN_SPLINE,
                ChartType.COLUMN_SPLINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.STACKED_COLUMN_LINE,
                ChartType.STACKED_COLUMN_LINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.STACKED_COLUMN_SPLINE,
                ChartType.STACKED_COLUMN_SPLINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.MULTI_AXIS_LINE,
                ChartType.MULTI_AXIS_LINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.MULTI_AXIS_SPLINE,
                ChartType.MULTI_AXIS_SPLINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.MULTI_AXIS_COLUMN,
                ChartType.MULTI_AXIS_COLUMN);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SCATTER,
                ChartType.SCATTER);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.BUBBLE,
                ChartType.BUBBLE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPIDER_COLUMN,
                ChartType.SPIDER_COLUMN);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPIDER_LINE,
                ChartType.SPIDER_LINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPIDER_AREA,
                ChartType.SPIDER_AREA);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.HEAT_MAP,
                ChartType.HEAT_MAP);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.HEAT_MAP_TIME_SERIES,
                ChartType.TIME_SERIES_HEAT_MAP);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.DUAL_MEASURE_TREE_MAP,
                ChartType.DUAL_MEASURE_TREE_MAP);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.TREE_MAP,
                ChartType.TREE_MAP);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.ONE_PARENT_TREE_MAP,
                ChartType.ONE_PARENT_TREE_MAP);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.TILE_MAP,
                ChartType.TILE_MAP);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.ARC_GAUGE,
                ChartType.ARC_GAUGE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.GAUGE,
                ChartType.GAUGE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.MULTI_LEVEL_GAUGE,
                ChartType.MULTI_LEVEL_GAUGE);

        // The only override entry.
        adhocViewChartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPLINE_AREA,
                ChartType.AREA_SPLINE_CHART);
    }

    public HighchartsReportBuilder() {
        super();
    }

    @Override
    public void init(final AdhocUnifiedState state, final CompiledQuery compiledQuery, final JasperDesign theme, final Map jrmxmlProperties) throws Exception {
        // Adds nothing beyond the superclass initialisation, which supplies the state used later
        // by getChart.
        super.init(state, compiledQuery, theme, jrmxmlProperties);
    }

    @Override
    public JasperDesign getJasperDesign() throws Exception {
        JasperDesign report = super.getJasperDesign();

        //keep graphics and column spacing in XLS export
        report.setProperty("net.sf.jasperreports.export.xls.ignore.graphics", Boolean.toString(false));
        // Both properties are set to the string "false", so XLS export keeps the chart graphic and
        // does not collapse empty column gaps.
        report.setProperty("net.sf.jasperreports.export.xls.remove.empty.space.between.columns", Boolean.toString(false));

        // The superclass decides whether the full parameter set is declared or only profile
        // attributes; null is passed through unchanged as the second argument.
        if (!skipParameterInformation()) {
            addAllParameters(report, null);
        } else {
            addProfileAttributes(report, null);
        }

        //adding dummy title element if a report doesn't contain one
        addTitle(report);

        // Must run after addTitle, because the band it uses depends on chartInTitleBand.
        addChart(report);

        return report;
    }

    @Override
    protected void addTitle(JasperDesign report) throws JRException {
        //adding dummy title element if a report doesn't contain one
        if (!report.getParametersMap().containsKey("REPORT_TITLE") &&
                report.getTitle() == null) {
            // Set only when there is neither a REPORT_TITLE parameter nor a title band. The band
            // created by super.addTitle then receives the chart in addChart.
            chartInTitleBand = true;
            super.addTitle(report);
        }
    }

    /**
     * Adds a Highcharts chart to the report.
     *
     * @param report the report to insert the chart into.
     * Currently this method is supposed to be run after
     * {@link #addTitle(net.sf.jasperreports.engine.design.JasperDesign)} method call, and bases on knowledge
     * whether a chart was added to the title band (see {@link #chartInTitleBand}).
     */
    protected void addChart(JasperDesign report) throws JRException {
        // The summary is cast to JRDesignBand. When it is absent, a new one with the inherited
        // headerBandHeight and STRETCH split is installed, so there is always a band to search for
        // the template and to fall back on.
        JRDesignBand summaryBand = (JRDesignBand) report.getSummary();
        if (summaryBand == null) {
            summaryBand = new JRDesignBand();
            summaryBand.setHeight(headerBandHeight);
            summaryBand.setSplitType(SplitTypeEnum.STRETCH);
            report.setSummary(summaryBand);
        }

        // Called before the band layout because getChart also declares the chart parameters on the
        // report.
        StandardChartComponent chart = getChart(report);

        // An element keyed ADHOC_COMPONENT_KEY in the summary band acts as a layout template: its
        // position, size and position type are copied onto the chart element.
        JRDesignElement placeholder = (JRDesignElement) summaryBand.getElementByKey("ADHOC_COMPONENT_KEY");
        if (placeholder == null) {
            // With no template, a rectangle serves only as a geometry holder at (5,5) and is never
            // added to any band.
            placeholder = new JRDesignRectangle();
            placeholder.setX(5);
            placeholder.setY(5);
            placeholder.setPositionType(PositionTypeEnum.FLOAT);

            final int chartWidth = report.getPageWidth() - report.getLeftMargin() - report.getRightMargin();
            // The available height is the printable height less the holder's Y offset of 5.
            final int availableHeight = (report.getPageHeight() - report.getTopMargin() - report.getBottomMargin()) - placeholder.getY();
            //we respect initial chart shape as long as the whole chart fits to the page
            int chartHeight = (int) (chartWidth / 1.7320508f); //divided by the square root of 3
            chartHeight = chartHeight > availableHeight ? availableHeight : chartHeight;
            //for html export we have to make sure we do not exceed the rest of the available height
            int preferredHeight = (int) (chartWidth / 1.618034f); //divided by a golden ratio
            preferredHeight = preferredHeight > availableHeight ? availableHeight : preferredHeight;
            // The preferred height goes on the chart component, not the element, so the two
            // heights can differ, for example 343 versus 320.
            chart.setPreferredHeight(preferredHeight);

            placeholder.setWidth(chartWidth);
            placeholder.setHeight(chartHeight);

        } else {
            // With a template, the chart always lands in the summary band in the template's place,
            // even if addTitle created a title band.
            chartInTitleBand = false;

            // Removed so that the chart element replaces the template instead of sitting beside
            // it.
            summaryBand.removeElement(placeholder);
        }

        // Copies the holder's geometry and position type, then binds the Highcharts component
        // under its default component key, with the element key "chart" and an opaque background.
        JRDesignComponentElement componentElement = new JRDesignComponentElement(report);
        componentElement.setX(placeholder.getX());
        componentElement.setY(placeholder.getY());
        componentElement.setWidth(placeholder.getWidth());
        componentElement.setHeight(placeholder.getHeight());
        componentElement.setPositionType(placeholder.getPositionTypeValue());
        componentElement.setComponentKey(HighchartsConstants.DEFAULT_COMPONENT_KEY);
        componentElement.setComponent(chart);
        componentElement.setKey("chart");
        componentElement.setMode(ModeEnum.OPAQUE);

        if (chartInTitleBand) {
            JRDesignBand titleBand = (JRDesignBand) report.getTitle();
            // The title band is stretched to the chart's bottom edge, for example 5 + 320 = 325.
            titleBand.setHeight(componentElement.getY() + componentElement.getHeight());
            titleBand.addElement(componentElement);
        } else {
            summaryBand.addElement(componentElement);
        }
    }

    protected StandardChartComponent getChart(JasperDesign report) throws JRException {
        // JasperDesign.addParameter throws JRException for a duplicate parameter name, so this
        // method can run only once per design.
        addAdhocParameters(report);

        IntelligentChartStateDelegate chartState = state.getIntelligentChartState();

        StandardChartComponent chart = new StandardChartComponent();
        // Reads chartTypeTags directly, so the SPLINE_AREA override does not apply here.
        chart.setType(chartTypeTags.get(chartState.getType()));

        StandardChartSetting chartSetting = new StandardChartSetting();
        // The setting's two properties evaluate the parameters declared in addAdhocParameters,
        // passing the chart state and the query data to the component at fill time.
        chartSetting.setName("_jrs_adhoc");
        addSettingParameterProperty(chartSetting, "_JRS_ADHOC_CHART_STATE");
        addSettingParameterProperty(chartSetting, "_JRS_ADHOC_QUERY_DATA");
        chart.addChartSetting(chartSetting);

        // When the state has a title, the chart's hyperlink tooltip shows the REPORT_TITLE
        // parameter.
        if (state.hasTitle()) {
            JRDesignHyperlink hyperlink = new JRDesignHyperlink();
            hyperlink.setHyperlinkTooltipExpression(new JRDesignExpression("$P{REPORT_TITLE}"));
            chart.setHyperlink(hyperlink);
        }

        if (state.hasTitle()) {
            JRDesignHyperlink hyperlink = new JRDesignHyperlink();
            hyperlink.setHyperlinkTooltipExpression(new JRDesignExpression("$P{REPORT_TITLE}"));
            chart.setHyperlink(hyperlink);
        }

        return chart;
    }

    /**
     * The property name equals the parameter name, and its value is that parameter's expression:
     * for example, _JRS_ADHOC_QUERY_DATA yields "$P{_JRS_ADHOC_QUERY_DATA}". The names must match
     * those declared in addAdhocParameters.
     */
    protected void addSettingParameterProperty(StandardChartSetting chartSetting, String name) {
        StandardChartProperty settingProperty = new StandardChartProperty();
        settingProperty.setName(name);
        JRDesignExpression propertyValueExpression = new JRDesignExpression();
        propertyValueExpression.setText("$P{" + name + "}");
        settingProperty.setValueExpression(propertyValueExpression);
        chartSetting.addChartProperty(settingProperty);
    }

    protected void addAdhocParameters(JasperDesign report) throws JRException {
        // Both parameters are String-valued, hidden from prompting and marked for inclusion in the
        // data cache.
        JRDesignParameter chartStateParameter = new JRDesignParameter();
        chartStateParameter.setName("_JRS_ADHOC_CHART_STATE");
        chartStateParameter.setValueClass(String.class);
        chartStateParameter.setForPrompting(false);
        // Setting this property to "true" marks the parameter as included in the data cache.
        chartStateParameter.getPropertiesMap().setProperty("net.sf.jasperreports.data.cache.included", Boolean.toString(true));
        report.addParameter(chartStateParameter);

        JRDesignParameter queryDataParameter = new JRDesignParameter();
        queryDataParameter.setName("_JRS_ADHOC_QUERY_DATA");
        queryDataParameter.setValueClass(String.class);
        queryDataParameter.setForPrompting(false);
        queryDataParameter.getPropertiesMap().setProperty("net.sf.jasperreports.data.cache.included", Boolean.toString(true));
        report.addParameter(queryDataParameter);
    }

}
