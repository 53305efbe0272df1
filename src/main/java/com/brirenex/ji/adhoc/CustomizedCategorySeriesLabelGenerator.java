/*
 * Builds category chart series labels from the row key, cutting it at the first "@@"; for example
 * "Sales@@2" gives "Sales", and a key without "@@" is returned unchanged.
 */
package com.brirenex.ji.adhoc;

import org.jfree.chart.labels.StandardCategorySeriesLabelGenerator;
import org.jfree.data.category.CategoryDataset;

public class CustomizedCategorySeriesLabelGenerator extends StandardCategorySeriesLabelGenerator {
	@Override
	public String generateLabel(CategoryDataset dataset, int series) {
		String rowKey = (String)dataset.getRowKey(series);
		int suffixIndex = ((String)dataset.getRowKey(series)).indexOf("@@");
		if (suffixIndex == -1) {
			return rowKey;
		} else {
			return rowKey.substring(0, suffixIndex);
		}
	}
}
