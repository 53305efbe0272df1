/*
 * Renders an ad hoc line chart with JFreeChart from a category dataset, applying shared renderer
 * setup, point and line visibility, title and axis labels taken from the chart state, and a gray
 * look for partial charts.
 */
package com.brirenex.ji.adhoc;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.AbstractDataset;

public class AdhocLineChart extends AdhocSeriesChart {

    @Override
    public JFreeChart renderChart(AbstractDataset dataset, ChartStateDelegate chartState, Map styleMap, Locale locale)
    {
        JFreeChart chart;
        // The dataset must be a DefaultCategoryDataset or the cast fails. The group name becomes
        // the category axis label, the legend follows the state, and tooltips and URLs are
        // enabled.
        chart = ChartFactory.createLineChart(null, chartState.getGroupName(), null, (DefaultCategoryDataset)dataset, PlotOrientation.VERTICAL, chartState.getDisplayLegend(), true, true);
        LineAndShapeRenderer renderer = ((LineAndShapeRenderer)(((CategoryPlot)chart.getPlot()).getRenderer()));
        initRenderer(renderer, (CategoryPlot)(chart.getPlot()), chart, styleMap, chartState, locale);
        // Set after initRenderer, so these state-driven flags take effect over any visibility set
        // there.
        renderer.setShapesVisible(chartState.getHasPoints());
        renderer.setLinesVisible(chartState.getHasLines());
        // A partial chart draws its series and item labels in light gray.
        if(chartState.isPartialChart()){
            renderer.setPaint(Color.LIGHT_GRAY);
            renderer.setItemLabelPaint(Color.LIGHT_GRAY);
        }
        setTitle(chart, styleMap, chartState);
        setAxisTitles((CategoryPlot)(chart.getPlot()), chartState, chartState.getDisplayXAxisLabel(), chartState.getDisplayYAxisLabel());

        return chart;

    } // renderChart

    /**
     * Line charts support both points and lines and show both by default.
     */
    @Override
    public boolean showPointsByDefault() {
        return true;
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
