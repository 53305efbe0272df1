/*
 * Builds a JFreeChart time series line chart from an XYDataset and styles it from a string-keyed
 * style map. renderChart creates the chart and passes its XYPlot and line renderer to
 * initRenderer. initRenderer sets axis fonts, colours and tick visibility, per-series colours, the
 * legend and the background. renderChart then sets point and line visibility, greys out partial
 * charts and applies the title and axis titles. The remaining overrides declare the dataset type
 * and the chart's abilities: a TimeSeriesCollection dataset, no summaries, lines shown by default,
 * and lines and points both allowed.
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
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

public class AdhocTimeSeriesChart extends AdhocSeriesChart {
    
    @Override
    public JFreeChart renderChart(AbstractDataset data,
            ChartStateDelegate state,
            Map styleMap,
            Locale locale) {
        
        // The title and value-axis label are null at creation; setTitle and setAxisTitles fill
        // them in later. The group name becomes the time-axis label, and tooltips and URLs are on.
        // A dataset that is not an XYDataset fails the cast with ClassCastException.
        JFreeChart chart =  ChartFactory.createTimeSeriesChart(null, // we set it later
                state.getGroupName(),
                null, // we set it later
                (XYDataset)data, state.getDisplayLegend(), true, true);
        XYPlot plot = (XYPlot) chart.getPlot();
        // createTimeSeriesChart installs an XYLineAndShapeRenderer, which makes this cast hold.
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
        initRenderer(renderer, plot, chart, styleMap, state, locale);
        // Runs after initRenderer, so the state's point and line choices are applied last.
        renderer.setShapesVisible(state.getHasPoints());
        renderer.setLinesVisible(state.getHasLines());
        
        // Set after initRenderer, so this one paint takes precedence over the per-series colours
        // set there.
        if (state.isPartialChart()) {
            // paint it gray to distinguish it from regular chart
            renderer.setPaint(Color.LIGHT_GRAY);
            renderer.setItemLabelPaint(Color.LIGHT_GRAY);
        }
        
        setTitle(chart, styleMap, state);
        setAxisTitles(plot, state, state.getDisplayXAxisLabel(), state.getDisplayYAxisLabel());

        return chart;
    }
    
    public void initRenderer(XYLineAndShapeRenderer renderer, XYPlot plot, JFreeChart chart,
            Map styleMap, ChartStateDelegate state, Locale locale) {
        // ***** Category axes
        ValueAxis xAxis = plot.getDomainAxis();
        xAxis.setVerticalTickLabels(true);

        // Every style key read here and below must be present: the isBold value is compared with
        // equals on the map value, and fontSize goes through new Integer. A missing key therefore
        // throws NullPointerException, and a non-numeric size throws NumberFormatException. For
        // example, isBold "true" with fontSize "10" gives a bold 10-point font.
        String catLabelFontName = (String)styleMap.get("ChartCategoryAxisLabelFormat_fontName");
        int catLabelFontStyle = styleMap.get("ChartCategoryAxisLabelFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int catLabelFontSize = new Integer((String) styleMap.get("ChartCategoryAxisLabelFormat_fontSize")).intValue();
        Font catLabelFont = new Font(catLabelFontName, catLabelFontStyle, catLabelFontSize);
        String catLabelColor = (String)styleMap.get("ChartCategoryAxisLabelFormat_forecolor");
        xAxis.setLabelFont(catLabelFont);
        xAxis.setLabelPaint(toColor(catLabelColor));
        
        String catTickFontName = (String)styleMap.get("ChartCategoryAxisTickFormat_fontName");
        int catTickFontStyle = styleMap.get("ChartCategoryAxisTickFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int catTickFontSize = new Integer((String) styleMap.get("ChartCategoryAxisTickFormat_fontSize")).intValue();
        Font catTickFont = new Font(catTickFontName, catTickFontStyle, catTickFontSize);
        String catTickColor = (String)styleMap.get("ChartCategoryAxisTickFormat_forecolor");
        xAxis.setTickLabelFont(catTickFont);
        xAxis.setTickLabelPaint(toColor(catTickColor));

        AdhocGroup group = state.getUnifiedState().getGroup();
        // Time tick labels are shown only when there is a group and it is a date group.
        xAxis.setTickLabelsVisible(group != null && group.isDate());
        
        // ***** Value (measure) axes 
        ValueAxis yAxis = plot.getRangeAxis();

        String valLabelFontName = (String)styleMap.get("ChartValueAxisLabelFormat_fontName");
        int valLabelFontStyle = styleMap.get("ChartValueAxisLabelFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int valLabelFontSize = new Integer((String) styleMap.get("ChartValueAxisLabelFormat_fontSize")).intValue();
        Font valLabelFont = new Font(valLabelFontName, valLabelFontStyle, valLabelFontSize);
        String valLabelColor = (String)styleMap.get("ChartValueAxisLabelFormat_forecolor");
        yAxis.setLabelFont(valLabelFont);
        yAxis.setLabelPaint(toColor(valLabelColor));
        
        String valTickFontName = (String)styleMap.get("ChartValueAxisTickFormat_fontName");
        int valTickFontStyle = styleMap.get("ChartValueAxisTickFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int valTickFontSize = new Integer((String) styleMap.get("ChartValueAxisTickFormat_fontSize")).intValue();
        Font valTickFont = new Font(valTickFontName, valTickFontStyle, valTickFontSize);
        String valTickColor = (String)styleMap.get("ChartValueAxisTickFormat_forecolor");
        yAxis.setTickLabelFont(valTickFont);
        yAxis.setTickLabelPaint(toColor(valTickColor));

        // A single non-numeric measure hides all value tick labels.
        yAxis.setTickLabelsVisible(!state.getUnifiedState().hasNonNumericMeasure());
        formatMeasureAxis(state, locale, yAxis);
        
        // ****** Series 
        int i = 0;
        // Series colours are read from ChartSeriesColor0_backcolor, ChartSeriesColor1_backcolor
        // and so on, and the loop stops at the first missing index. With keys 0, 1 and 3, only
        // series 0 and 1 get colours; the pre-increment builds the next key.
        String hexColor = (String) styleMap.get("ChartSeriesColor" + i + "_backcolor");
        while (hexColor != null) {
            renderer.setSeriesPaint(i, toColor(hexColor));
            hexColor = (String) styleMap.get("ChartSeriesColor" + ++i + "_backcolor");
        }
        
        // The legend label generator and legend styling are applied only when the legend is
        // displayed.
        if (state.getDisplayLegend()) {
            renderer.setLegendItemLabelGenerator(new CustomizedXYSeriesLabelGenerator());
            initLegend(chart.getLegend(), styleMap);
        }

        setBackgroundColor(chart, state, styleMap);
    }


    /**
     * The value axis gets the first legend label only when there is exactly one measure and the Y
     * label is wanted; otherwise it is blank. The X label is only ever cleared, so when shown it
     * keeps the group name given at creation.
     */
    protected void setAxisTitles(XYPlot plot,
            ChartStateDelegate state, boolean showXAxisLabel, boolean showYAxisLabel) {
        // Set axis titles, '' for none
        if (state.getUnifiedState().getMeasures().size() == 1 && showYAxisLabel) {
            plot.getRangeAxis().setLabel(state.getLegendLabelAtIndex(0));
        } else {
            plot.getRangeAxis().setLabel("");
        }
        if (!showXAxisLabel) {
            plot.getDomainAxis().setLabel("");
        }
    }
    
    /**
     * The same generator class that labels legend items also supplies their URLs.
     */
    @Override
    public void setLegendItemURLGenerator(Plot plot) {
        XYPlot xyPlot = (XYPlot) plot;
        AbstractXYItemRenderer renderer = (AbstractXYItemRenderer) xyPlot.getRenderer();
        renderer.setLegendItemURLGenerator(new CustomizedXYSeriesLabelGenerator());
    }

    @Override
    public AbstractDataset getNewDataSet() {
        // Matches the XYDataset cast in renderChart, since TimeSeriesCollection implements
        // XYDataset.
        return new TimeSeriesCollection();
    }

    @Override
    public boolean useSummaries() {
        return false;
    }

    @Override
    public boolean showLinesByDefault() {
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
