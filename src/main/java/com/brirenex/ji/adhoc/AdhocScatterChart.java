/*
 * Draws an ad hoc scatter chart with JFreeChart: renderChart builds the plot from an XY dataset,
 * styles both axes, series colors, legend and background from string entries in styleMap, then
 * applies point and line visibility, partial-chart coloring, the title and the axis titles.
 * getNewDataSet supplies the XYSeriesCollection that renderChart casts to XYDataset, so the data
 * passed in must be an XY dataset. Because useSummaries returns false, the inherited
 * formatMeasureAxis formats the value axis from the measure's plain mask and type rather than its
 * summary function.
 */
package com.brirenex.ji.adhoc;

import java.awt.Color;
import java.awt.Font;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

public class AdhocScatterChart extends AdhocSeriesChart {

    @Override
    public JFreeChart renderChart(AbstractDataset data, ChartStateDelegate state, Map styleMap, Locale locale) {
        // Title and Y label start null and the X label is the group name; the two true flags turn
        // on tooltips and URLs, and the legend follows the chart state.
        JFreeChart chart = ChartFactory.createScatterPlot(null, state.getGroupName(), null, (XYDataset) data,
                        PlotOrientation.VERTICAL, state.getDisplayLegend(), true, true);

        XYPlot plot = (XYPlot) chart.getPlot();
        // The cast relies on the scatter plot created above using an XYLineAndShapeRenderer.
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();

        initRenderer(renderer, plot, chart, styleMap, state, locale);
        // Set after initRenderer so the chart state decides whether points and lines are drawn.
        renderer.setShapesVisible(state.getHasPoints());
        renderer.setLinesVisible(state.getHasLines());

		 // A partial chart is drawn in light gray
        if (state.isPartialChart()) {
        	// Applied after the per-series colors so this single paint takes over for every
        	// series.
        	renderer.setPaint(Color.LIGHT_GRAY);
        	renderer.setItemLabelPaint(Color.LIGHT_GRAY);
        }
        this.setTitle(chart, styleMap, state);
        // Runs last so it replaces the null Y label from chart creation with the single measure's
        // legend label or an empty string.
        this.setAxisTitles(plot, state, state.getDisplayXAxisLabel(), state.getDisplayYAxisLabel());

        return chart;
    }

    /**
     * Mirrors the category styling in AdhocSeriesChart but for an XY plot, whose domain axis is a
     * ValueAxis, and adds tick label visibility rules for both axes. Every font entry must be
     * present: a missing isBold entry throws NullPointerException and a non-integer fontSize
     * throws NumberFormatException.
     */
    public void initRenderer(XYLineAndShapeRenderer renderer, XYPlot plot, JFreeChart chart, Map styleMap, ChartStateDelegate state, Locale locale) {

        // Set Category axis (X) label and tick label font, color
        ValueAxis xAxis = plot.getDomainAxis();
        xAxis.setVerticalTickLabels(true);

        String catLabelFontName = (String) styleMap.get("ChartCategoryAxisLabelFormat_fontName");
        // Only the exact string "true" gives bold; "TRUE" or any other value gives plain.
        int catLabelFontStyle = styleMap.get("ChartCategoryAxisLabelFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int catLabelFontSize = new Integer((String) styleMap.get("ChartCategoryAxisLabelFormat_fontSize")).intValue();
        Font catLabelFont = new Font(catLabelFontName, catLabelFontStyle, catLabelFontSize);
        String catLabelColor = (String)styleMap.get("ChartCategoryAxisLabelFormat_forecolor");
        xAxis.setLabelFont(catLabelFont);
        xAxis.setLabelPaint(toColor(catLabelColor));

        String catTickFontName = (String) styleMap.get("ChartCategoryAxisTickFormat_fontName");
        int catTickFontStyle = styleMap.get("ChartCategoryAxisTickFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int catTickFontSize = new Integer((String) styleMap.get("ChartCategoryAxisTickFormat_fontSize")).intValue();
        Font catTickFont = new Font(catTickFontName, catTickFontStyle, catTickFontSize);
        String catTickColor = (String) styleMap.get("ChartCategoryAxisTickFormat_forecolor");
        xAxis.setTickLabelFont(catTickFont);
        xAxis.setTickLabelPaint(toColor(catTickColor));

        // X tick labels are shown only for numeric groups
        AdhocGroup group = state.getUnifiedState().getGroup();
        // With no group the axis keeps its default tick label visibility.
        if (group != null)
        	xAxis.setTickLabelsVisible(group.isNumeric());


        // Set value axis (Y) label and tick label font, color
        ValueAxis yAxis = plot.getRangeAxis();

        String valLabelFontName = (String) styleMap.get("ChartValueAxisLabelFormat_fontName");
        int valLabelFontStyle = styleMap.get("ChartValueAxisLabelFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int valLabelFontSize = new Integer((String) styleMap.get("ChartValueAxisLabelFormat_fontSize")).intValue();
        Font valLabelFont = new Font(valLabelFontName, valLabelFontStyle, valLabelFontSize);
        String valLabelColor = (String)styleMap.get("ChartValueAxisLabelFormat_forecolor");
        yAxis.setLabelFont(valLabelFont);
        yAxis.setLabelPaint(toColor(valLabelColor));

        String valTickFontName = (String) styleMap.get("ChartValueAxisTickFormat_fontName");
        int valTickFontStyle = styleMap.get("ChartValueAxisTickFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int valTickFontSize = new Integer((String) styleMap.get("ChartValueAxisTickFormat_fontSize")).intValue();
        Font valTickFont = new Font(valTickFontName, valTickFontStyle, valTickFontSize);
        String valTickColor = (String) styleMap.get("ChartValueAxisTickFormat_forecolor");
        yAxis.setTickLabelFont(valTickFont);
        yAxis.setTickLabelPaint(toColor(valTickColor));

        // Y tick labels are hidden when any measure is non-numeric
        yAxis.setTickLabelsVisible(!state.getUnifiedState().hasNonNumericMeasure());
        // Runs after the visibility rule and sets the number format from the first measure.
        formatMeasureAxis(state, locale, yAxis);

        // Colors are read from ChartSeriesColor0_backcolor upward and the scan stops at the first
        // missing index: entries for 0, 1 and 3 color only series 0 and 1.
        int i = 0;
        String hexColor = (String) styleMap.get("ChartSeriesColor" + i + "_backcolor");
        while (hexColor != null) {
            renderer.setSeriesPaint(i, toColor(hexColor));
            i++;
            hexColor = (String) styleMap.get("ChartSeriesColor" + i + "_backcolor");
        }

        // If show legend is true, initiate the legend item label generator and the legend itself
        if (state.getDisplayLegend()) {
            renderer.setLegendItemLabelGenerator(new CustomizedXYSeriesLabelGenerator());
            this.initLegend(chart.getLegend(), styleMap);
        }

        setBackgroundColor(chart, state, styleMap);
    }

    protected void setAxisTitles(XYPlot plot, ChartStateDelegate state, boolean showXAxisLabel, boolean showYAxisLabel) {
        // The Y title shows the legend label only when there is exactly one measure and the state
        // asks for it; with zero or several measures it is blank.
        if (state.getUnifiedState().getMeasures().size()==1 && showYAxisLabel) {
            plot.getRangeAxis().setLabel(state.getLegendLabelAtIndex(0));
        } else {
            plot.getRangeAxis().setLabel("");
        }
        // When showXAxisLabel is true the group name set at chart creation stays.
        if (!showXAxisLabel) {
            plot.getDomainAxis().setLabel("");
        }
    }

    @Override
    public void setLegendItemURLGenerator(Plot plot){
        XYPlot xyPlot = (XYPlot) plot;
        AbstractXYItemRenderer renderer = (AbstractXYItemRenderer) xyPlot.getRenderer();
        renderer.setLegendItemURLGenerator(new CustomizedXYSeriesLabelGenerator());

    }

    @Override
    public AbstractDataset getNewDataSet() {
        return new XYSeriesCollection();
    }

    @Override
    public boolean useSummaries(){
        return false;
    }

    @Override
    public boolean showPointsByDefault() {
        return true;
    }

    @Override
    public boolean canHaveLines() {
        return true;
    }

    @Override
    public boolean canHavePoints() {
        return true;
    }
}
