/*
 * Styles JFreeChart category plots for ad hoc series charts from a flat, string-keyed style map,
 * and formats the value axis from the first measure. initRenderer drives the work: it sets fonts
 * and colors on the category and value axes, calls formatMeasureAxis, assigns series paints from
 * numbered map keys, then configures the legend and background. setAxisTitles and
 * setLegendItemURLGenerator act on an already built CategoryPlot, and getNewDataSet supplies the
 * DefaultCategoryDataset such plots draw from.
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

public abstract class AdhocSeriesChart extends AdhocChart{

    /**
     * Initializes category plot style  according to default style map of Jasper chart
     * Sets default formatting of labels and ticks
     * @param renderer
     * @param plot
     * @param chart
     * @param styleMap
     * @param state
     */
    public void initRenderer(AbstractCategoryItemRenderer renderer, CategoryPlot plot, JFreeChart chart, Map styleMap, ChartStateDelegate state, Locale locale){
        // Category tick labels are drawn rotated 45 degrees upward.
        CategoryAxis categoryAxis = plot.getDomainAxis();
        categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);

        //default category label style
        String catLabelFontName =(String) styleMap.get("ChartCategoryAxisLabelFormat_fontName");
        // Each style block reads four keys sharing a prefix: fontName, isBold, fontSize and
        // forecolor. Only the exact string "true" gives bold; any other value gives plain. The
        // isBold key must be present, or equals is called on null, and fontSize must parse as an
        // integer.
        int catLabelFontStyle = styleMap.get("ChartCategoryAxisLabelFormat_isBold").equals("true")?Font.BOLD:Font.PLAIN;
        int catLabelFontSize = new Integer((String)(styleMap.get("ChartCategoryAxisLabelFormat_fontSize")));
        Font catLabelFont = new Font(catLabelFontName, catLabelFontStyle, catLabelFontSize);
        String catLabelColor = (String)styleMap.get("ChartCategoryAxisLabelFormat_forecolor");
        categoryAxis.setLabelFont(catLabelFont);
        categoryAxis.setLabelPaint(toColor(catLabelColor));

        //default category tick style
        String catTickFontName =(String) styleMap.get("ChartCategoryAxisTickFormat_fontName");
        int catTickFontStyle = styleMap.get("ChartCategoryAxisTickFormat_isBold").equals("true")?Font.BOLD:Font.PLAIN;
        int catTickFontSize = new Integer((String)(styleMap.get("ChartCategoryAxisTickFormat_fontSize")));
        Font catTickFont = new Font(catTickFontName, catTickFontStyle, catTickFontSize);
        String catTickColor = (String)styleMap.get("ChartCategoryAxisTickFormat_forecolor");
        categoryAxis.setTickLabelFont(catTickFont);
        categoryAxis.setTickLabelPaint(toColor(catTickColor));

        //default value label style
        ValueAxis valueAxis = plot.getRangeAxis();
        String valLabelFontName =(String) styleMap.get("ChartValueAxisLabelFormat_fontName");
        int valLabelFontStyle = styleMap.get("ChartValueAxisLabelFormat_isBold").equals("true")?Font.BOLD:Font.PLAIN;
        int valLabelFontSize = new Integer((String)(styleMap.get("ChartValueAxisLabelFormat_fontSize")));
        Font valLabelFont = new Font(valLabelFontName, valLabelFontStyle, valLabelFontSize);
        String valLabelColor = (String)styleMap.get("ChartValueAxisLabelFormat_forecolor");
        valueAxis.setLabelFont(valLabelFont);
        valueAxis.setLabelPaint(toColor(valLabelColor));

        //default value tick style
        String valTickFontName =(String) styleMap.get("ChartValueAxisTickFormat_fontName");
        int valTickFontStyle = styleMap.get("ChartValueAxisTickFormat_isBold").equals("true")?Font.BOLD:Font.PLAIN;
        int valTickFontSize = new Integer((String)(styleMap.get("ChartValueAxisTickFormat_fontSize")));
        Font valTickFont = new Font(valTickFontName, valTickFontStyle, valTickFontSize);
        String valTickColor = (String)styleMap.get("ChartValueAxisTickFormat_forecolor");
        valueAxis.setTickLabelFont(valTickFont);
        valueAxis.setTickLabelPaint(toColor(valTickColor));

        // Number formatting is applied after the value axis fonts and colors are set.
        formatMeasureAxis(state, locale, valueAxis);


        //default series color
        int i = 0;
        // Series colors come from ChartSeriesColor0_backcolor, ChartSeriesColor1_backcolor and so
        // on, stopping at the first missing index. With keys for indexes 0, 1 and 3, only series 0
        // and 1 get colors, and series 3 keeps the renderer's default.
        String hexColor = (String) styleMap.get("ChartSeriesColor" + i + "_backcolor");
        while (hexColor != null){
            renderer.setSeriesPaint(i, toColor(hexColor));
            i++;
            hexColor = (String) styleMap.get("ChartSeriesColor" + i + "_backcolor");
        }
        // The legend label generator and legend styling are applied only when the legend is shown.
        if (state.getDisplayLegend()){
            renderer.setLegendItemLabelGenerator(new CustomizedCategorySeriesLabelGenerator());
            initLegend(chart.getLegend(), styleMap);
        }
        setBackgroundColor(chart, state, styleMap);
    }

    protected void formatMeasureAxis(ChartStateDelegate state, Locale locale, ValueAxis valueAxis) {
        // Only the first measure drives axis formatting. With no measures, the axis keeps
        // JFreeChart's default format.
        if (state.getUnifiedState().hasMeasures()){
            AdhocColumn measure = state.getUnifiedState().getMeasure(0);

            String mask;
            String type;
            // useSummaries picks the mask and type of the measure's function over those of the raw
            // column.
            if (useSummaries()){
                mask = measure.getFunctionMask();
                type = measure.getFunctionType(true);
            } else {
                mask = measure.getMask();
                type= measure.getType();
            }
            if (TypeUtil.isNumeric(type)){

                // The numeric branch casts the range axis, so that axis must be a NumberAxis here.
                NumberAxis numberAxis = ((NumberAxis)valueAxis);
                NumberFormat format = DefaultFormatFactory.createFormatFactory(null).createNumberFormat(mask, locale);
                numberAxis.setNumberFormatOverride(format);
                // Integer types get integer tick units, so ticks run 0, 1, 2 rather than 0, 0.5,
                // 1.
                if (TypeUtil.isIntegerType(type)){
                    numberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits(locale));
                }

            } else if (TypeUtil.isDateType(type)){
                //TODO date axis format?
                ;
            }
        }
    }

    /**
     * Updates chart axis titles
     * @param plot
     * @param state
     */
    protected void setAxisTitles(CategoryPlot plot, ChartStateDelegate state, boolean showXAxisLabel, boolean showYAxisLabel){
        // The range axis title is taken from the first legend label only when there is exactly one
        // measure and Y labels are requested. In every other case it is cleared, so several
        // measures never share one axis title.
        if (state.getUnifiedState().hasExactlyOneMeasure() && showYAxisLabel){
            plot.getRangeAxis().setLabel(state.getLegendLabelAtIndex(0));
        } else {
            plot.getRangeAxis().setLabel("");
        }
        // When X labels are wanted, the domain axis label is left unchanged rather than being set
        // here.
        if (!showXAxisLabel){
            plot.getDomainAxis().setLabel("");
        }
    }

    @Override
    public void setLegendItemURLGenerator(Plot plot) {
        // The plot must be a CategoryPlot whose renderer is an AbstractCategoryItemRenderer, or
        // these casts throw.
        CategoryPlot catPlot = (CategoryPlot) plot;
        AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer) catPlot.getRenderer();
        // The same generator class that initRenderer uses for legend labels also supplies legend
        // item URLs.
        renderer.setLegendItemURLGenerator(new CustomizedCategorySeriesLabelGenerator());
    }

    @Override
    public AbstractDataset getNewDataSet(){
        // Each call returns a new, empty dataset.
        return new DefaultCategoryDataset();
    }
}
