/*
 * Converts selected series of a time series chart into percentages of each series' own total.
 * customize runs the base customization first, then parses the suffix of every property under the
 * series prefix as a zero-based series index. It passes that index to computePercentages, which
 * rewrites the series in place. If the XY plot's dataset is not a TimeSeriesCollection, nothing
 * changes and a warning is logged.
 */
package com.brirenex.ji.adhoc.jr;

import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRPropertiesUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class TimeSeriesChartCustomizer extends BaseAdhocCustomizer {

	private static final Log log = LogFactory.getLog(TimeSeriesChartCustomizer.class);

	public static final String PROPERTY_COMPUTE_PERCENTAGES_SERIES_PREFIX = "com.brirenex.ji.adhoc.jr.compute.percentages.series.";

    public void customize(JFreeChart chart, JRChart chartElement) {
		super.customize(chart, chartElement);

		List properties = filler.getPropertiesUtil().getAllProperties(
			chartElement.getPropertiesMap(), 
			PROPERTY_COMPUTE_PERCENTAGES_SERIES_PREFIX);
		if (!properties.isEmpty()) {
			if (chart.getXYPlot().getDataset() instanceof TimeSeriesCollection) {
				TimeSeriesCollection dataset = (TimeSeriesCollection)chart.getXYPlot().getDataset();
				for (Iterator propIt = properties.iterator(); propIt.hasNext();) {
					JRPropertiesUtil.PropertySuffix prop = (JRPropertiesUtil.PropertySuffix)propIt.next();
					String suffix = prop.getSuffix();
					// A suffix that is not an integer makes parseInt throw NumberFormatException,
					// and an index outside the collection fails in getSeries.
					int seriesIdx = Integer.parseInt(suffix);
					computePercentages(dataset, seriesIdx);
				}
			} else {
				log.warn("Chart dataset is not a DefaultCategoryDataset, not computing percentages");
			}
		}

	}

	/**
	 * The first pass sums all item values. The second pass replaces each item with its share,
	 * reading the item's original value just before updating it. For example, items 2, 2 and 4
	 * total 8, and each becomes calculatePercentage(value, 8).
	 */
	protected void computePercentages(TimeSeriesCollection dataset, int seriesIdx) {
		TimeSeries series = dataset.getSeries(seriesIdx);
		int itemCount = series.getItemCount();
		double total = 0d;
		for (int idx = 0; idx < itemCount; ++idx) {
			Number value = series.getValue(idx);
			total += value.doubleValue();
		}
		
		for (int idx = 0; idx < itemCount; ++idx) {
			Number value = series.getValue(idx);
            double percent = AdhocReportUtils.calculatePercentage(value.doubleValue(), total);
			// Updating by index changes the value and keeps the item's time period.
			series.update(idx, percent);
		}
		
	}
	
}
