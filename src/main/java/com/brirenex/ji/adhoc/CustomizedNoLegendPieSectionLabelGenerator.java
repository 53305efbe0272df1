package com.brirenex.ji.adhoc;

import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

/**
 * Customized LegendPie Data Labels generator to show proper labels
 *
 */
public class CustomizedNoLegendPieSectionLabelGenerator extends StandardPieSectionLabelGenerator {
	@Override    
	public String generateSectionLabel(PieDataset dataset, Comparable key) {
		// Shows the key itself as the label; the key must be a String.
		return (String)key;   
	}   
}
