/*
 * Serves as the base for ad hoc chart types. Subclasses build the chart and the dataset, while
 * shared helpers read a map of string style keys to string values to paint the background, legend
 * and title. Colours go through toColor, which accepts both short and full hex forms. Capability
 * flags with default values let each subclass declare its support for orientation, stacking,
 * lines, points, legend and summaries.
 */
package com.brirenex.ji.adhoc;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.general.AbstractDataset;

public abstract class AdhocChart {
    public abstract JFreeChart renderChart(AbstractDataset data, ChartStateDelegate state, Map styleMap, Locale locale);

    public abstract AbstractDataset getNewDataSet();

    /**
     * Empty here, so a chart type that does not override it keeps the renderer settings the
     * factory gave it.
     */
    public void initRenderer(AbstractCategoryItemRenderer renderer, Plot plot, JFreeChart chart, Map styleMap, ChartStateDelegate state, Locale locale) {
    }

    public void setBackgroundColor(JFreeChart chart, ChartStateDelegate state, Map styleMap) {
        chart.setBackgroundPaint(getBackgroundPaint(state, styleMap));

        Plot plot = chart.getPlot();
        // the plot is transparent so the chart background shows through
        plot.setBackgroundAlpha(0.0f);
    }

    /**
     * Returns white when filling is off, a solid ChartContext_backcolor for ChartGradient.NONE,
     * and otherwise a gradient from that colour to white that spans the chart's width and height.
     */
    private Paint getBackgroundPaint(ChartStateDelegate state, Map styleMap) {
        if (state.getBackgroundFilled()) {
            final ChartGradient gradient = state.getGradientEnum();
            if (gradient == ChartGradient.NONE)
                return toColor((String) styleMap.get("ChartContext_backcolor"));
            else
                return getGradientPaint(gradient, toColor((String) styleMap.get("ChartContext_backcolor")), state.getChartWidth(), state.getChartHeight());
        } else {
            return toColor("#FFFFFF");
        }
    }

    /**
     * Get a {@link GradientPaint} in the specified direction, within (0, 0) and (width, height),
     * going from the given color to white.
     *
     * @param gradient indicates the start and end points of the gradient
     */
    public static Paint getGradientPaint(ChartGradient gradient, Color color, int width, int height) {
        int x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        // For example, TOP_DOWN with width 400 and height 300 gives a gradient from (0,0) to
        // (0,300); any other value, including NONE, throws.
        switch (gradient) {
            case TOP_DOWN:
                y2 = height;
                break;
            case BOTTOM_UP:
                y1 = height;
                break;
            case LEFT_RIGHT:
                x2 = width;
                break;
            case RIGHT_LEFT:
                x1 = width;
                break;
            default:
                throw new IllegalArgumentException("Gradient has unsupported value: " + gradient);
        }

        return new GradientPaint(x1, y1, color, x2, y2, Color.WHITE);
    }

    protected void initLegend(LegendTitle legend, Map styleMap) {
        String legendFontName = (String) styleMap.get("ChartLegend_fontName");
        // The style map must hold string values for these keys: a missing isBold key throws
        // NullPointerException, and a non-numeric font size throws NumberFormatException.
        int legendFontStyle = styleMap.get("ChartLegend_isBold").equals("true") ? java.awt.Font.BOLD : java.awt.Font.PLAIN;
        int legendFontSize = new Integer((String) styleMap.get("ChartLegend_fontSize")).intValue();

        java.awt.Font legendFont = new java.awt.Font(legendFontName, legendFontStyle, legendFontSize);

        legend.setItemFont(legendFont);
        legend.setItemPaint(toColor((String) styleMap.get("ChartLegend_forecolor")));
        legend.setBackgroundPaint(toColor((String) styleMap.get("ChartLegend_backcolor")));
    }

    protected void setTitle(JFreeChart chart, Map styleMap, ChartStateDelegate state) {
        // Only a non-empty title is set and styled; otherwise the chart's existing title is left
        // as it is.
        if (state.getChartTitle().length() > 0) {
            chart.setTitle(state.getChartTitle());
            String titleFontName = (String) styleMap.get("ChartTitle_fontName");
            int titleFontStyle = styleMap.get("ChartTitle_isBold").equals("true") ? java.awt.Font.BOLD : java.awt.Font.PLAIN;
            int titleFontSize = new Integer((String) styleMap.get("ChartTitle_fontSize")).intValue();
            chart.getTitle().setFont(new java.awt.Font(titleFontName, titleFontStyle, titleFontSize));
            chart.getTitle().setPaint(toColor((String) styleMap.get("ChartTitle_forecolor")));
        }
    }

    protected Color toColor(String hexColor) {
        // Three-digit shorthand is expanded by doubling each digit, so "#F0A" becomes "#FF00AA"
        // before Color.decode, which throws NumberFormatException on text it cannot parse.
        if (hexColor.length() == 4) {
            String tempHexColor = "#";
            for (int j = 1; j < 4; j++) {
                tempHexColor = tempHexColor + hexColor.substring(j, j + 1) + hexColor.substring(j, j + 1);
            }
            hexColor = tempHexColor;
        }
        return Color.decode(hexColor);
    }

    public abstract void setLegendItemURLGenerator(Plot plot);

	/**
	 * Capability defaults: summaries and the legend are on and everything else is off; the area
	 * and bar charts override isStackable, and the bar chart also overrides canToggleOrientation.
	 */
	public boolean useSummaries() {
		return true;
	}

	public boolean canToggleOrientation() {
		return false;
	}

	public boolean isStackable() {
		return false;
	}

	public boolean showPointsByDefault() {
		return false;
	}

	public boolean showLinesByDefault() {
		return false;
	}

	public boolean displayLegendByDefault() {
		return true;
	}

	public boolean canHaveLines() {
		return false;
	}

	public boolean canHavePoints() {
		return false;
	}

}
