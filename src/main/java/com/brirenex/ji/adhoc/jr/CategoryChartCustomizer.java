/*
 * Rewrites a category chart's dataset so that chosen series hold percentages of their own row
 * total, then turns on bar shadows for plain bar renderers. customize runs the base customization
 * first, then reads every property under the series prefix. Each property's suffix is parsed as a
 * zero-based row index and handed to computePercentages, which edits the dataset in place.
 * Percentages are computed only when the plot's dataset is a DefaultCategoryDataset; otherwise a
 * warning is logged and the values stay as they are.
 */
package com.brirenex.ji.adhoc.jr;

import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRPropertiesUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class CategoryChartCustomizer  extends BaseAdhocCustomizer {

    private static final Log log = LogFactory.getLog(CategoryChartCustomizer.class);

    /**
     * A property named this prefix plus a row index, such as the prefix followed by 2, asks for
     * percentages of the third series; the property's value is not read.
     */
    public static final String PROPERTY_COMPUTE_PERCENTAGES_SERIES_PREFIX = "com.brirenex.ji.adhoc.jr.compute.percentages.series.";

    public void customize(JFreeChart chart, JRChart chartElement) {
        super.customize(chart, chartElement);

        // Collects every chart property starting with the prefix; each entry carries the text
        // after the prefix as its suffix.
        List properties = filler.getPropertiesUtil().getAllProperties(chartElement.getPropertiesMap(), CategoryChartCustomizer.PROPERTY_COMPUTE_PERCENTAGES_SERIES_PREFIX);
        if (!properties.isEmpty()) {
            if (chart.getCategoryPlot().getDataset() instanceof DefaultCategoryDataset) {
                DefaultCategoryDataset dataset = (DefaultCategoryDataset)chart.getCategoryPlot().getDataset();
                for (Iterator propIt = properties.iterator(); propIt.hasNext();) {
                    JRPropertiesUtil.PropertySuffix prop = (JRPropertiesUtil.PropertySuffix)propIt.next();
                    String suffix = prop.getSuffix();
                    // A suffix that is not an integer makes parseInt throw NumberFormatException,
                    // which ends customize.
                    int seriesIdx = Integer.parseInt(suffix);
                    computePercentages(dataset, seriesIdx);
                }
            } else {
                log.warn("Chart dataset is not a DefaultCategoryDataset, not computing percentages");
            }
        }
        CategoryItemRenderer renderer = chart.getCategoryPlot().getRenderer();
        Class clazz = renderer.getClass();
        // The exact class match leaves other BarRenderer subclasses untouched; the cast holds
        // because StackedBarRenderer extends BarRenderer.
        if (clazz.equals(BarRenderer.class) || clazz.equals(StackedBarRenderer.class)) {
        	((BarRenderer)renderer).setShadowVisible(true);
        }

    }

    /**
     * Works in two passes over one row: it sums the row, then replaces each cell with its share of
     * that sum. For example, cells 1, 3 and null give a total of 4, so the first two become
     * calculatePercentage(1, 4) and calculatePercentage(3, 4).
     */
    protected void computePercentages(DefaultCategoryDataset dataset, int seriesIdx) {
        Comparable rowKey = dataset.getRowKey(seriesIdx);
        double total = 0d;
        for (Iterator colIt = dataset.getColumnKeys().iterator(); colIt.hasNext();) {
            Comparable col = (Comparable)colIt.next();
            Number value = dataset.getValue(rowKey, col);
            // Null cells count as zero in the total.
            total = total + (value == null ? 0d : value.doubleValue());
        }

        for (Iterator colIt = dataset.getColumnKeys().iterator(); colIt.hasNext();) {
            Comparable col = (Comparable)colIt.next();
            Number value = dataset.getValue(rowKey, col);
            // Null cells stay null rather than becoming a percentage.
            if (value == null) {
                continue;
            }
            double percent = AdhocReportUtils.calculatePercentage(value.doubleValue(), total);
            dataset.setValue(percent, rowKey, col);
        }
    }

}
