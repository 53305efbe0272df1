/*
 * Builds XY chart series labels from the series key, cutting it at the first "@@"; for example
 * "Revenue@@1" gives "Revenue", and other keys are unchanged.
 */
package com.brirenex.ji.adhoc;

import org.jfree.chart.labels.StandardXYSeriesLabelGenerator;
import org.jfree.data.xy.XYDataset;

public class CustomizedXYSeriesLabelGenerator extends StandardXYSeriesLabelGenerator {
	@Override
	public String generateLabel(XYDataset dataset, int series) {
		String rowKey = (String)dataset.getSeriesKey(series);
		int suffixIndex = ((String)dataset.getSeriesKey(series)).indexOf("@@");
		if (suffixIndex == -1) {
			return rowKey;
		} else {
			return rowKey.substring(0, suffixIndex);
		}
	}
}
