/*
 * Builds pie section labels from keys of the form "label = value": the text starting two
 * characters after the first "=", so "North = 42" gives "42".
 */
package com.brirenex.ji.adhoc;

import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

/**
 * Customized PieChart Data Labels generator to show proper labels
 *
 */
public class CustomizedPieSectionLabelGenerator extends StandardPieSectionLabelGenerator {
   @Override    
    public String generateSectionLabel(PieDataset dataset, Comparable key) {
	   int equalsSignIndex = ((String)key).indexOf("=");
	   return ((String)key).substring(equalsSignIndex + 2);
   }   
}
