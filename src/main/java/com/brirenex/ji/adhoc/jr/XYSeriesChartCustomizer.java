/*
 * Converts selected series of an XY chart so that each Y value becomes a percentage of that
 * series' Y total. After the base customization, every property under the series prefix supplies a
 * zero-based series index through its suffix, and computePercentages rewrites that series in
 * place. Percentages are computed only for an XYSeriesCollection dataset; any other dataset is
 * left alone and a warning is logged.
 */
package com.brirenex.ji.adhoc.jr;

import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRPropertiesUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class XYSeriesChartCustomizer extends BaseAdhocCustomizer {

	private static final Log log = LogFactory.getLog(XYSeriesChartCustomizer.class);

	public static final String PROPERTY_COMPUTE_PERCENTAGES_SERIES_PREFIX = "com.brirenex.ji.adhoc.jr.compute.percentages.series.";

    public void customize(JFreeChart chart, JRChart chartElement) {
		super.customize(chart, chartElement);

		List properties = filler.getPropertiesUtil().getAllProperties(
			chartElement.getPropertiesMap(), 
			PROPERTY_COMPUTE_PERCENTAGES_SERIES_PREFIX);
		if (!properties.isEmpty()) {
			if (chart.getXYPlot().getDataset() instanceof XYSeriesCollection) {
				XYSeriesCollection dataset = (XYSeriesCollection)chart.getXYPlot().getDataset();
				for (Iterator propIt = properties.iterator(); propIt.hasNext();) {
					JRPropertiesUtil.PropertySuffix prop = (JRPropertiesUtil.PropertySuffix)propIt.next();
					String suffix = prop.getSuffix();
					// A non-integer suffix makes parseInt throw NumberFormatException, and an
					// index outside the collection fails in getSeries.
					int seriesIdx = Integer.parseInt(suffix);
					computePercentages(dataset, seriesIdx);
				}
			} else {
				log.warn("Chart dataset is not a DefaultCategoryDataset, not computing percentages");
			}
		}

	}

	/**
	 * Two passes over the series: the first totals the Y values, and the second replaces each Y
	 * with its share. For example, Y values 1, 1 and 2 total 4, and each becomes
	 * calculatePercentage(y, 4).
	 */
	protected void computePercentages(XYSeriesCollection dataset, int seriesIdx) {
		XYSeries series = dataset.getSeries(seriesIdx);
		int itemCount = series.getItemCount();
		double total = 0d;
		for (int idx = 0; idx < itemCount; ++idx) {
			Number value = series.getY(idx);
			total += value.doubleValue();
		}
		
		for (int idx = 0; idx < itemCount; ++idx) {
			Number value = series.getY(idx);
            double percent = AdhocReportUtils.calculatePercentage(value.doubleValue(), total);
			// updateByIndex sets only the Y value; X values and item order stay unchanged.
			series.updateByIndex(idx, percent);
		}
		
	}
	
}
