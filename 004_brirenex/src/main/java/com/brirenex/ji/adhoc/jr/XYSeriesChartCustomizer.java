package com.brirenex.ji.adhoc.jr;

import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.util.JRProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * A customizer for XY charts, which handles percentages
 * 
 */
public class XYSeriesChartCustomizer extends BaseAdhocCustomizer {

    private static final Log log = LogFactory.getLog(XYSeriesChartCustomizer.class);
    /**
     * The prefix is the same as in the category and time series customizers. Here the suffix is
     * the index of a series in the XYSeriesCollection.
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
            // only XY series collections can be changed
            // other implementations should create subclasses of this class
            if (chart.getXYPlot().getDataset() instanceof XYSeriesCollection){
                XYSeriesCollection dataset = (XYSeriesCollection)chart.getXYPlot().getDataset();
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
    }

    /**
     * Compute the percentages of this series
     * @param dataset the data set
     * @param seriesIdx the series index to calculate percentages
     */
    protected void computePercentages(XYSeriesCollection dataset, int seriesIdx) {
        // Only the y values are replaced, by item index, so each item keeps its x value.
        XYSeries series = dataset.getSeries(seriesIdx);
        int itemCount = series.getItemCount();
        double total = 0;
        for(int idx = 0; idx < itemCount; idx++){
            Number value = series.getY(idx);
            total+=value.doubleValue();
        }
        // The second pass starts only after the total is complete, because updateByIndex
        // overwrites the y values it was summed from. E.g. y values 5 and 15 are each measured
        // against 20.
        for(int idx = 0; idx < itemCount; idx++){
            Number value = series.getY(idx);
            double percent = AdhocReportUtils.calculatePercentage(value.doubleValue(),total);
            series.updateByIndex(idx, percent);
        }
    }
}
