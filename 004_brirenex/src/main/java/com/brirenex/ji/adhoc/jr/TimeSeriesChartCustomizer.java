package com.brirenex.ji.adhoc.jr;

import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.util.JRProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Customizer for Adhoc time series charts
 *
 */
public class TimeSeriesChartCustomizer extends BaseAdhocCustomizer {

    private static final Log log = LogFactory.getLog(TimeSeriesChartCustomizer.class);
    /**
     * The prefix is the same as in the category and XY customizers. Here the suffix is the index
     * of a series in the TimeSeriesCollection.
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
            // only time series collections can be changed
            // other implementations should create subclasses of this class
            if (chart.getXYPlot().getDataset() instanceof TimeSeriesCollection){
                TimeSeriesCollection dataset = (TimeSeriesCollection)chart.getXYPlot().getDataset();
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
    protected void computePercentages(TimeSeriesCollection dataset, int seriesIdx) {
        // Values are replaced in place by item index, so the series keeps its time periods and
        // only the values change.
        TimeSeries series = dataset.getSeries(seriesIdx);
        int itemCount = series.getItemCount();
        double total = 0;
        for(int idx = 0; idx < itemCount; idx++){
            Number value = series.getValue(idx);
            total+=value.doubleValue();
        }
        // The second pass starts only after the total is complete, because update overwrites the
        // values it was summed from. E.g. items 2, 6 and 2 are each measured against 10.
        for(int idx = 0; idx < itemCount; idx++){
            Number value = series.getValue(idx);
            double percent = AdhocReportUtils.calculatePercentage(value.doubleValue(),total);
            series.update(idx, percent);
        }
    }
}
