/*
 * Builds a JFreeChart bar chart from a category dataset, picking one of four factory methods from
 * the state's three-D and stacked flags and the orientation from its vertical flag. It then
 * applies the shared renderer setup, partial-chart styling, the title and the axis titles. The
 * class reports that its orientation can be toggled and that it can be stacked.
 */
package com.brirenex.ji.adhoc;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.AbstractDataset;

public class AdhocBarChart extends AdhocSeriesChart {
       private PlotOrientation getChartOrientation(ChartStateDelegate state) {
        return state.getIsVertical() ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;
    }

    public boolean canToggleOrientation() {
        return true;
    }

    public JFreeChart renderChart(AbstractDataset data, ChartStateDelegate state, Map styleMap, Locale locale) {
        JFreeChart chart;
        // Every branch passes the same arguments and differs only in the flat or 3D and grouped or
        // stacked factory; the dataset must be a DefaultCategoryDataset.
        if (state.isThreeD() && state.isStacked())
			chart = ChartFactory.createStackedBarChart3D(null, state.getGroupName(), null, (DefaultCategoryDataset) data, getChartOrientation(state), state.getDisplayLegend(), true, true);
        else if (state.isThreeD() && !state.isStacked())
            chart = ChartFactory.createBarChart3D(null, state.getGroupName(), null, (DefaultCategoryDataset) data, getChartOrientation(state), state.getDisplayLegend(), true, true);
        else if (!state.isThreeD() && state.isStacked())
            chart = ChartFactory.createStackedBarChart(null, state.getGroupName(), null, (DefaultCategoryDataset) data, getChartOrientation(state), state.getDisplayLegend(), true, true);
        else
            chart = ChartFactory.createBarChart(null, state.getGroupName(), null, (DefaultCategoryDataset) data, getChartOrientation(state), state.getDisplayLegend(), true, true);

        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        // Bars are always drawn fully opaque, whatever the form.
        plot.setForegroundAlpha(1f);
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        super.initRenderer(renderer, plot, chart, styleMap, state, locale);
        // These are set after initRenderer, so the white bars and light grey labels are the last
        // values applied for a partial chart.
        if (state.isPartialChart()) {
            renderer.setPaint(Color.WHITE);
            renderer.setItemLabelPaint(Color.LIGHT_GRAY);
        }
        setTitle(chart, styleMap, state);

        setAxisTitles(plot, state, state.getDisplayXAxisLabel(), state.getDisplayYAxisLabel());

        return chart;
    }

	public boolean isStackable() {
		return true;
	}

}
