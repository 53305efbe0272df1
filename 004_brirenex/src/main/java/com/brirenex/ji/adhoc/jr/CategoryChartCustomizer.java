package com.brirenex.ji.adhoc.jr;

import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.util.JRProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * JRChartCustomizer for category charts, which also handles percentages in the chart
 *
 */
public class CategoryChartCustomizer extends BaseAdhocCustomizer {

    private static final Log log = LogFactory.getLog(CategoryChartCustomizer.class);
    /**
     * Each property under this prefix asks for one series to be turned into percentages. The text
     * after the prefix is the row index, e.g. a suffix of 2 selects row index 2.
     */
    public static final String PROPERTY_COMPUTE_PERCENTAGES_SERIES_PREFIX = "com.brirenex.ji.adhoc.jr.compute.percentages.series.";

    /**
     * {@inheritDoc}
     */
    public void customize(JFreeChart chart, JRChart chartElement) {
        //call super, which handles background
        super.customize(chart,chartElement);
        List properties = JRProperties.getAllProperties(chartElement.getPropertiesMap(), PROPERTY_COMPUTE_PERCENTAGES_SERIES_PREFIX);
        if (!properties.isEmpty()){
            // only default category datasets can be changed
            // other implementations should create subclasses of this class
            if (chart.getCategoryPlot().getDataset() instanceof DefaultCategoryDataset){
                DefaultCategoryDataset dataset = (DefaultCategoryDataset)chart.getCategoryPlot().getDataset();
                Iterator propIt = properties.iterator();
                while(propIt.hasNext()){
                    JRProperties.PropertySuffix prop = (JRProperties.PropertySuffix)propIt.next();
                    // The suffix must be a plain integer; other text makes Integer.parseInt throw,
                    // which stops this customization.
                    String suffix = prop.getSuffix();
                    // the index of the percentage computation series is stored as the property suffix
                    int seriesIdx = Integer.parseInt(suffix);
                    computePercentages(dataset, seriesIdx);
                }
            } else {
                log.warn("Chart dataset is not a DefaultCategoryDataset, not computing percentages");
            }
        }
        // The renderer step runs whether or not any percentages were computed.
        CategoryItemRenderer renderer = chart.getCategoryPlot().getRenderer();
        Class clazz = renderer.getClass();
        // This is an exact class match, so subclasses of either renderer keep their own shadow
        // setting.
        if (clazz.equals(BarRenderer.class) || clazz.equals(StackedBarRenderer.class)){
            // only plain and stacked bar renderers get shadows
            ((BarRenderer)renderer).setShadowVisible(true);
        }
    }

    /**
     * Compute the percentages of this series
     * @param dataset the data set
     * @param seriesIdx the series index to calculate percentages
     */
    protected void computePercentages(DefaultCategoryDataset dataset, int seriesIdx) {
        // An index outside the dataset's rows fails here, before any value is changed.
        Comparable rowKey = dataset.getRowKey(seriesIdx);
        double total = 0;
        for(Iterator it = dataset.getColumnKeys().iterator(); it.hasNext();){
            Comparable col = (Comparable)it.next();
            Number value = dataset.getValue(rowKey,col);
            if (value != null) total+=value.doubleValue();
        }
        // The second pass starts only after the total is complete, because it overwrites the
        // values the total was summed from. E.g. values 1 and 3 are each measured against a total
        // of 4.
        for(Iterator it = dataset.getColumnKeys().iterator(); it.hasNext();){
            Comparable col = (Comparable)it.next();
            Number value = dataset.getValue(rowKey,col);
            if (value == null) continue;
            double percent = AdhocReportUtils.calculatePercentage(value.doubleValue(),total);
            dataset.setValue(percent, rowKey, col);
        }
    }
}
