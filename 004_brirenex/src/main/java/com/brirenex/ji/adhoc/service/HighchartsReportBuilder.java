/*
 * Builds a JasperReports design for an ad hoc chart view by adding a Highcharts component to the
 * base builder's design. getJasperDesign takes the base design and sets two Excel export
 * properties. It then calls addTitle and addChart in that order, because addTitle sets the
 * chartInTitleBand flag that addChart reads to choose the title or summary band. addChart sizes
 * the component from a summary element keyed ADHOC_COMPONENT_KEY, or from the page geometry when
 * there is none. getChart maps the ad hoc chart type to a Highcharts type and links two report
 * parameters into a chart setting, so the chart state and query data reach the component at fill
 * time.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperreports.highcharts.HighchartsConstants;
import com.brirenex.jasperreports.highcharts.StandardChartProperty;
import com.brirenex.jasperreports.highcharts.charts.ChartType;
import com.brirenex.jasperreports.highcharts.charts.StandardChartComponent;
import com.brirenex.jasperreports.highcharts.charts.settings.StandardChartSetting;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignComponentElement;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;

public class HighchartsReportBuilder extends AbstractReportBuilder {
	
	/**
	 * Maps the ad hoc chart type held in the chart state to the Highcharts chart type used by
	 * getChart. It is filled once in the static block. A type with no entry maps to null.
	 */
	protected static final Map<IntelligentChartStateDelegate.ChartType, ChartType> chartTypeTags = new HashMap<IntelligentChartStateDelegate.ChartType, ChartType>();
	
	static {
		// line, area, bar, column
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.COLUMN, ChartType.COLUMN_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.STACKED_COLUMN, ChartType.STACKED_COLUMN_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.PERCENT_COLUMN, ChartType.STACKED_PERCENT_COLUMN_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.BAR, ChartType.BAR_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.STACKED_BAR, ChartType.STACKED_BAR_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.PERCENT_BAR, ChartType.STACKED_PERCENT_BAR_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.LINE, ChartType.LINE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPLINE, ChartType.SPLINE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.AREA, ChartType.AREA_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.STACKED_AREA, ChartType.STACKED_AREA_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.PERCENT_AREA, ChartType.STACKED_PERCENT_AREA_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPLINE_AREA, ChartType.STACKED_PERCENT_AREA_SPLINE_CHART);

        // pie
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.PIE, ChartType.PIE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.DUAL_LEVEL_PIE, ChartType.DUAL_LEVEL_PIE);

        // time series
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.LINE_TIME_SERIES, ChartType.TIME_SERIES_LINE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPLINE_TIME_SERIES, ChartType.TIME_SERIES_SPLINE_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.AREA_TIME_SERIES, ChartType.TIME_SERIES_AREA_CHART);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPLINE_AREA_TIME_SERIES, ChartType.TIME_SERIES_AREA_SPLINE_CHART);

        // multi axis
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.COLUMN_LINE, ChartType.COLUMN_LINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.COLUMN_SPLINE, ChartType.COLUMN_SPLINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.STACKED_COLUMN_LINE, ChartType.STACKED_COLUMN_LINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.STACKED_COLUMN_SPLINE, ChartType.STACKED_COLUMN_SPLINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.MULTI_AXIS_LINE, ChartType.MULTI_AXIS_LINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.MULTI_AXIS_SPLINE, ChartType.MULTI_AXIS_SPLINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.MULTI_AXIS_COLUMN, ChartType.MULTI_AXIS_COLUMN);

        // misc
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SCATTER, ChartType.SCATTER);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.BUBBLE, ChartType.BUBBLE);

        // polar
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPIDER_COLUMN, ChartType.SPIDER_COLUMN);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPIDER_LINE, ChartType.SPIDER_LINE);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.SPIDER_AREA, ChartType.SPIDER_AREA);

        // heat map
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.HEAT_MAP, ChartType.HEAT_MAP);
        chartTypeTags.put(IntelligentChartStateDelegate.ChartType.HEAT_MAP_TIME_SERIES, ChartType.TIME_SERIES_HEAT_MAP);
	}

    /**
     * Set by addTitle when it delegates title creation, and cleared by addChart when the design
     * supplies a placeholder. It decides which band receives the chart component, and as instance
     * state it carries over between calls on the same builder.
     */
    private boolean chartInTitleBand = false;
	
	@Override
	public void init(AdhocDataStrategy dataStrategy, JasperDesign theme, Map jrmxmlProperties) throws Exception {
		super.init(dataStrategy, theme, jrmxmlProperties);
	}

    @Override
    public JasperDesign getJasperDesign() throws Exception {
        JasperDesign report = super.getJasperDesign();

        //Keep graphics and the space between columns in Excel exports
        report.setProperty("net.sf.jasperreports.export.xls.ignore.graphics", Boolean.toString(false));
        report.setProperty("net.sf.jasperreports.export.xls.remove.empty.space.between.columns", Boolean.toString(false));
        // addTitle must run before addChart, since addChart reads the flag that addTitle sets.
        addTitle(report);
        addChart(report);

        return report;
    }

    @Override
    protected void addTitle(JasperDesign report) throws JRException {
        // The base title is added only when the design has neither a REPORT_TITLE parameter nor a
        // title band. In that case the chart is meant to sit in the title band, so the flag is
        // raised before delegating.
        if (!report.getParametersMap().containsKey("REPORT_TITLE") && report.getTitle() == null) {
            chartInTitleBand = true;
            super.addTitle(report);
        }
    }

	protected void addChart(JasperDesign report) throws JRException {
        // Reuses the summary band if present; otherwise creates one at the inherited header height
        // with stretch splitting, so the chart always has a fallback band.
        JRDesignBand summaryBand = (JRDesignBand) report.getSummary();
        if (summaryBand == null) {
            summaryBand = new JRDesignBand();
            summaryBand.setHeight(headerBandHeight);
            summaryBand.setSplitType(SplitTypeEnum.STRETCH);
            report.setSummary(summaryBand);
        }

        // Building the chart also adds the two ad hoc parameters to the design.
        StandardChartComponent chart = getChart(report);

        // A placeholder with this key, supplied by the design, fixes where the chart goes and how
        // big it is. It is removed and replaced by the chart component.
        JRDesignElement placeholder = (JRDesignElement) summaryBand.getElementByKey("ADHOC_COMPONENT_KEY");
        if (placeholder == null) {
            placeholder = new JRDesignRectangle();
            placeholder.setX(5);
            placeholder.setY(5);
            placeholder.setPositionType(PositionTypeEnum.FLOAT);
            // The width is the page width inside the margins. The available height is the page
            // height inside the margins, less the 5-pixel top offset.
            int chartWidth = report.getPageWidth() - report.getLeftMargin() - report.getRightMargin();
            int availableHeight = report.getPageHeight() - report.getTopMargin() - report.getBottomMargin() - placeholder.getY();
            // Worked example: a 595-wide page with 20-pixel side margins gives width 555, element
            // height 555 / 1.7320508 = 320 and preferred height 555 / 1.618034 = 343. Both are
            // capped at the available height, which is 797 on an 842-high page with 20-pixel top
            // and bottom margins.
            int chartHeight = (int) (chartWidth / 1.7320508f);
            chartHeight = chartHeight > availableHeight ? availableHeight : chartHeight;
            int preferredHeight = (int) (chartWidth / 1.618034f);
            preferredHeight = preferredHeight > availableHeight ? availableHeight : preferredHeight;
            // Only the generated layout sets a preferred height; a chart sized from a placeholder
            // leaves it unset here.
            chart.setPreferredHeight(preferredHeight);
            placeholder.setWidth(chartWidth);
            placeholder.setHeight(chartHeight);
        } else {
            // A design-supplied placeholder overrides the title-band choice, so the chart goes to
            // the summary band even if addTitle raised the flag.
            chartInTitleBand = false;
            summaryBand.removeElement(placeholder);
        }

        JRDesignComponentElement componentElement = new JRDesignComponentElement(report);
        componentElement.setX(placeholder.getX());
        componentElement.setY(placeholder.getY());
        componentElement.setWidth(placeholder.getWidth());
        componentElement.setHeight(placeholder.getHeight());
        componentElement.setPositionType(placeholder.getPositionTypeValue());
        // The component key ties the element to the Highcharts component; the element key "chart"
        // names it within its band.
        componentElement.setComponentKey(HighchartsConstants.DEFAULT_COMPONENT_KEY);
        componentElement.setComponent(chart);
        componentElement.setKey("chart");
        componentElement.setMode(ModeEnum.OPAQUE);
        if (chartInTitleBand) {
            // The title band is cast and used directly here, relying on the base builder having
            // handled the title when the flag was raised. Its height is reset to end at the
            // chart's bottom edge, e.g. 5 + 320 = 325.
            JRDesignBand titleBand = (JRDesignBand) report.getTitle();
            titleBand.setHeight(componentElement.getY() + componentElement.getHeight());
            titleBand.addElement(componentElement);
        } else {
            summaryBand.addElement(componentElement);
        }
    }

    protected StandardChartComponent getChart(JasperDesign report) throws JRException {
        addAdhocParameters(report);

        IntelligentChartStateDelegate chartState = state.getIntelligentChartState();

        StandardChartComponent chart = new StandardChartComponent();
        // An ad hoc type missing from chartTypeTags leaves the chart type null.
        chart.setType(chartTypeTags.get(chartState.getType()));
        //Pass chart state and query data to the chart through report parameters
        StandardChartSetting chartSetting = new StandardChartSetting();
        chartSetting.setName("_jrs_adhoc");
        addSettingParameterProperty(chartSetting, "_JRS_ADHOC_CHART_STATE");
        addSettingParameterProperty(chartSetting, "_JRS_ADHOC_QUERY_DATA");
        chart.addChartSetting(chartSetting);

        return chart;
    }

    protected void addSettingParameterProperty(StandardChartSetting chartSetting, String name) {
        StandardChartProperty settingProperty = new StandardChartProperty();
        settingProperty.setName(name);
        JRDesignExpression propertyValueExpression = new JRDesignExpression();
        // The value is a parameter reference, so the property takes whatever the named parameter
        // holds when the report is filled. addAdhocParameters declares both parameters.
        propertyValueExpression.setText("$P{" + name + "}");
        settingProperty.setValueExpression(propertyValueExpression);
        chartSetting.addChartProperty(settingProperty);
    }

    protected void addAdhocParameters(JasperDesign report) throws JRException {
        // Both parameters are String-valued, not prompted, and flagged for inclusion in the data
        // cache. JasperDesign.addParameter rejects a name that is already present, so the design
        // must not hold these names beforehand.
        JRDesignParameter chartStateParameter = new JRDesignParameter();
        chartStateParameter.setName("_JRS_ADHOC_CHART_STATE");
        chartStateParameter.setValueClass(String.class);
        chartStateParameter.setForPrompting(false);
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
