/*
 * Builds a vertical JFreeChart area chart from a category dataset, in stacked or plain form
 * depending on the chart state, then applies the shared renderer setup, partial-chart greying, the
 * title and the axis titles.
 */
package com.brirenex.ji.adhoc;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.AbstractDataset;

public class AdhocAreaChart extends AdhocSeriesChart {
	public JFreeChart renderChart(AbstractDataset data, ChartStateDelegate state, Map styleMap, Locale locale) {
        JFreeChart chart;
        // Both factories get no title, the group name as the category axis label, no value axis
        // label, the legend flag, and tooltips and URLs switched on; the dataset must be a
        // DefaultCategoryDataset or the cast throws ClassCastException.
        if (state.isStacked())
            chart = ChartFactory.createStackedAreaChart
                (null, state.getGroupName(), null, (DefaultCategoryDataset) data, PlotOrientation.VERTICAL, state.getDisplayLegend(), true, true);
         else
            chart = ChartFactory.createAreaChart
                (null, state.getGroupName(), null, (DefaultCategoryDataset) data, PlotOrientation.VERTICAL, state.getDisplayLegend(), true, true);

        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        // Unstacked areas can overlap, so they are drawn half transparent to keep rear series
        // visible.
        if (!state.isStacked())
            plot.setForegroundAlpha(0.5f);
        AreaRenderer renderer = (AreaRenderer) plot.getRenderer();
        super.initRenderer(renderer, plot, chart, styleMap, state, locale);
        if (state.isPartialChart()) {
            renderer.setPaint(new Color(243, 243, 243));
            renderer.setItemLabelPaint(Color.LIGHT_GRAY);
        }
        setTitle(chart, styleMap, state);

        setAxisTitles(plot, state, state.getDisplayXAxisLabel(), state.getDisplayYAxisLabel());

        return chart;
    }

	public boolean isStackable(){
		return true;
	}

}
