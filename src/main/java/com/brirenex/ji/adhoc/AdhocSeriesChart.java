/*
 * Base for category-style ad hoc charts built on JFreeChart: initRenderer styles the category and
 * value axes, series colors, legend and background from string entries in styleMap, and
 * formatMeasureAxis sets the value axis number format from the first measure. Rendering itself is
 * left to subclasses, whose useSummaries choice decides whether that format comes from the
 * measure's summary function or from the measure itself. getNewDataSet supplies an empty
 * DefaultCategoryDataset, and setLegendItemURLGenerator expects a CategoryPlot with an
 * AbstractCategoryItemRenderer. The scatter subclass reuses formatMeasureAxis with its own XY
 * styling.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.dataset.expr.TypeUtil;

import java.awt.Font;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.AbstractDataset;

/**
 * Abstract class for JFreeChart categorized series
 * ChartSeriesColorN_backcolor are the Series colors
 */
public abstract class AdhocSeriesChart extends AdhocChart {

    /**
     * Every font entry must be present in styleMap: a missing isBold entry throws
     * NullPointerException and a non-integer fontSize throws NumberFormatException; only the exact
     * string "true" gives bold.
     */
    public void initRenderer(AbstractCategoryItemRenderer renderer, CategoryPlot plot, JFreeChart chart, Map styleMap, ChartStateDelegate state, Locale locale) {
        // Set Category axis (X) label and tick label font, color
        CategoryAxis categoryAxis = plot.getDomainAxis();
        // Category labels are tilted 45 degrees upward.
        categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);

        String catLabelFontName = (String) styleMap.get("ChartCategoryAxisLabelFormat_fontName");
        int catLabelFontStyle = styleMap.get("ChartCategoryAxisLabelFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int catLabelFontSize = new Integer((String) styleMap.get("ChartCategoryAxisLabelFormat_fontSize")).intValue();
        Font catLabelFont = new Font(catLabelFontName, catLabelFontStyle, catLabelFontSize);
        String catLabelColor = (String)styleMap.get("ChartCategoryAxisLabelFormat_forecolor");
        categoryAxis.setLabelFont(catLabelFont);
        categoryAxis.setLabelPaint(toColor(catLabelColor));

        String catTickFontName = (String) styleMap.get("ChartCategoryAxisTickFormat_fontName");
        int catTickFontStyle = styleMap.get("ChartCategoryAxisTickFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int catTickFontSize = new Integer((String) styleMap.get("ChartCategoryAxisTickFormat_fontSize")).intValue();
        Font catTickFont = new Font(catTickFontName, catTickFontStyle, catTickFontSize);
        String catTickColor = (String) styleMap.get("ChartCategoryAxisTickFormat_forecolor");
        categoryAxis.setTickLabelFont(catTickFont);
        categoryAxis.setTickLabelPaint(toColor(catTickColor));

        // Set value axis (Y) label and tick label font, color
        ValueAxis valueAxis = plot.getRangeAxis();

        String valLabelFontName = (String) styleMap.get("ChartValueAxisLabelFormat_fontName");
        int valLabelFontStyle = styleMap.get("ChartValueAxisLabelFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int valLabelFontSize = new Integer((String) styleMap.get("ChartValueAxisLabelFormat_fontSize")).intValue();
        Font valLabelFont = new Font(valLabelFontName, valLabelFontStyle, valLabelFontSize);
        String valLabelColor = (String)styleMap.get("ChartValueAxisLabelFormat_forecolor");
        valueAxis.setLabelFont(valLabelFont);
        valueAxis.setLabelPaint(toColor(valLabelColor));

        String valTickFontName = (String) styleMap.get("ChartValueAxisTickFormat_fontName");
        int valTickFontStyle = styleMap.get("ChartValueAxisTickFormat_isBold").equals("true") ? Font.BOLD : Font.PLAIN;
        int valTickFontSize = new Integer((String) styleMap.get("ChartValueAxisTickFormat_fontSize")).intValue();
        Font valTickFont = new Font(valTickFontName, valTickFontStyle, valTickFontSize);
        String valTickColor = (String) styleMap.get("ChartValueAxisTickFormat_forecolor");
        valueAxis.setTickLabelFont(valTickFont);
        valueAxis.setTickLabelPaint(toColor(valTickColor));

        // Runs after the fonts are set, so it changes only the number format and tick units.
        formatMeasureAxis(state, locale, valueAxis);


        // Colors are read from ChartSeriesColor0_backcolor upward until the first missing index;
        // with entries 0, 1 and 3 only series 0 and 1 get colors.
        int i = 0;
        String hexColor = (String) styleMap.get("ChartSeriesColor" + i + "_backcolor");
        while (hexColor != null) {
            renderer.setSeriesPaint(i, toColor(hexColor));
            i++;
            hexColor = (String) styleMap.get("ChartSeriesColor" + i + "_backcolor");
        }

        // If show legend is true, initiate the legend item label generator and the legend itself
        if(state.getDisplayLegend()){
            renderer.setLegendItemLabelGenerator(new CustomizedCategorySeriesLabelGenerator());
            this.initLegend(chart.getLegend(), styleMap);
        }

        setBackgroundColor(chart, state, styleMap);
    }

    /**
     * Only measure 0 decides the format for the whole axis; with no measures, or a type that is
     * neither numeric nor date, the axis is left unchanged.
     */
    protected void formatMeasureAxis(ChartStateDelegate state, Locale locale, ValueAxis valueAxis) {
        if (state.getUnifiedState().hasMeasures()) {
            AdhocColumn measure = state.getUnifiedState().getMeasure(0);
            String mask;
            String type;
            // With summaries the function's mask (or its default) and the function type are used;
            // otherwise the measure's own mask and type.
            if(useSummaries()){
                mask = measure.getFunctionMaskOrDefault();
                type = measure.getFunctionType(true);
            } else {
                mask = measure.getMask();
                type = measure.getType();
            }
            if (TypeUtil.isNumeric(type)) {
                // Numeric types require the value axis to be a NumberAxis, otherwise this cast
                // throws ClassCastException.
                NumberAxis numberAxis = (NumberAxis)valueAxis;
                // JasperReports' default format factory turns the mask into a locale-aware
                // NumberFormat that overrides the axis's own tick formatting.
                NumberFormat format = DefaultFormatFactory.createFormatFactory(null).createNumberFormat(mask, locale);
                numberAxis.setNumberFormatOverride(format);
                // For integer types tick units are whole numbers, so ticks fall on steps such as 1
                // or 2 rather than 0.5.
                if (TypeUtil.isIntegerType(type)) {
                    numberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits(locale));
                }
            } else if (TypeUtil.isDateType(type)) {
                //TODO not yet implemented
            }
        }
    }

    protected void setAxisTitles(CategoryPlot plot, ChartStateDelegate state, boolean showXAxisLabel, boolean showYAxisLabel) {
        // The Y title is set only for exactly one measure and when requested; otherwise it is
        // blanked.
        if(state.getUnifiedState().hasExactlyOneMeasure() &&
                showYAxisLabel) {
            plot.getRangeAxis().setLabel(state.getLegendLabelAtIndex(0));
        } else {
            plot.getRangeAxis().setLabel("");
        }
        // When showXAxisLabel is true the existing X title is kept.
        if (!showXAxisLabel) {
            plot.getDomainAxis().setLabel("");
        }
    }

    @Override
    public void setLegendItemURLGenerator(Plot plot) {
        CategoryPlot catPlot = (CategoryPlot) plot;
        AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer) catPlot.getRenderer();
        renderer.setLegendItemURLGenerator(new CustomizedCategorySeriesLabelGenerator());
    }

    @Override
    public AbstractDataset getNewDataSet() {
        return new DefaultCategoryDataset();
    }
}
