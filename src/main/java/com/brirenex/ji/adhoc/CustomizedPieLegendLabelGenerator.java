/*
 * Builds pie legend labels from keys of the form "label = value": the text up to one character
 * before the first "=", so "North = 42" gives "North".
 */
package com.brirenex.ji.adhoc;

import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

/**
 * Customized Pie Legend generator to show proper labels
 *
 */
public class CustomizedPieLegendLabelGenerator extends StandardPieSectionLabelGenerator {
   @Override    
    public String generateSectionLabel(PieDataset dataset, Comparable key) {
	   int equalsSignIndex = ((String)key).indexOf("=");
	   return ((String)key).substring(0, equalsSignIndex - 1);
   }   
}
