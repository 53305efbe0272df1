/*
 * Builds a JFreeChart 3D pie chart from a pie dataset, then styles it from the chart state and the
 * style map. renderChart applies section colours, partial-chart greying, legend and label
 * generators, title and background. setSectionColors reads series colour keys from the style map
 * and cycles through them when the dataset has more sections than colours defined.
 */
package com.brirenex.ji.adhoc;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class AdhocPieChart extends AdhocChart {
    @Override
    public JFreeChart renderChart(AbstractDataset data, ChartStateDelegate state, Map styleMap, Locale locale) {
        JFreeChart chart;
        chart = ChartFactory.createPieChart3D(
                null,                  // chart title
                (PieDataset) data,     // data
                state.getDisplayLegend(),
                true,                  // tooltips
                true                   // urls
        );
        PiePlot3D plot = (PiePlot3D) chart.getPlot();
        // A zero depth factor draws the 3D pie flat, so one plot class serves both the 3D and the
        // flat mode.
        plot.setDepthFactor(state.isThreeD() ? 0.05 : 0.0);
        plot.setCircular(true);
        plot.setOutlinePaint(null);

        setSectionColors(plot, styleMap);

        if (state.isPartialChart()) {
            // This runs after the style-map colours, so a partial chart is drawn white with light
            // gray labels.
            plot.setSectionPaint(Color.WHITE);
            plot.setLabelPaint(Color.LIGHT_GRAY);
            plot.setLabelBackgroundPaint(Color.WHITE);
        }

        if (state.getDisplayLegend()) {
            // The factory created a legend only when getDisplayLegend() was true, so getLegend(0)
            // is read only in this branch.
            super.initLegend(chart.getLegend(0), styleMap);
            plot.setLabelGenerator(new CustomizedPieSectionLabelGenerator());
            plot.setLegendLabelGenerator(new CustomizedPieLegendLabelGenerator());
        } else {
            plot.setLabelGenerator(new CustomizedNoLegendPieSectionLabelGenerator());
        }

        setTitle(chart, styleMap, state);
        setBackgroundColor(chart, state, styleMap);
        return chart;
    }

    /**
     * Colours each section from the keys ChartSeriesColorN_backcolor. If colour 0 or 1 is missing,
     * it returns and leaves the remaining sections at their defaults. A gap at index N of 2 or
     * more fixes the cycle length at N. Example: colours 0 to 2 defined and 5 sections gives
     * section 3 colour 0 and section 4 colour 4 % 3 = 1.
     */
    private void setSectionColors(PiePlot3D plot, Map styleMap) {
        int numberOfSections = plot.getDataset().getItemCount();
        int numberOfSeriesColors = -1;
        boolean sectionIndexExceedsSeriesColors = false;
        String hexColor = null;
        for (int i = 0; i < numberOfSections; i++) {
            int colorIndex = sectionIndexExceedsSeriesColors
                    ? i % numberOfSeriesColors
                    : i;
            hexColor = (String) styleMap.get("ChartSeriesColor" + colorIndex + "_backcolor");
            if (hexColor == null) {
                if (i <= 1) {
                    return;
                } else {
                    sectionIndexExceedsSeriesColors = true;
                    numberOfSeriesColors = colorIndex;
                    hexColor = (String) styleMap.get("ChartSeriesColor0_backcolor");
                }
            }
            // A four-character value such as #abc is expanded to #aabbcc, so Color.decode reads it
            // as a full RGB value.
            if (hexColor.length() == 4) {
                String tempHexColor = "#";
                for (int j = 1; j < 4; j++) {
                    tempHexColor += hexColor.substring(j, j + 1) + hexColor.substring(j, j + 1);
                }
                hexColor = tempHexColor;
            }
            plot.setSectionPaint(i, Color.decode(hexColor));
        }
    }

    @Override
    public void setLegendItemURLGenerator(Plot plot) {
        // pie charts have no legend links
    }


    @Override
    public AbstractDataset getNewDataSet() {
        return new DefaultPieDataset();
    }

    @Override
    public boolean displayLegendByDefault() {
        return false;
    }
}
