/*
 * Replaces pie slice labels with percentage labels when the chart element carries the
 * compute-percentages property. computePercentages sums all slice values, then formats each
 * slice's share with the measure mask and report locale. It builds each label through
 * AdhocFormatHelper, passing the display-legend flag. The labels are installed only if the plot's
 * current label generator is a PieLabelGenerator; otherwise a warning is logged. Dataset values
 * are left unchanged, and only the label text differs.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.ji.adhoc.AdhocFormatHelper;
import com.brirenex.ji.adhoc.service.AdHocFormattingServiceImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.charts.util.PieLabelGenerator;
import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRParameter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;

public class PieChartCustomizer extends BaseAdhocCustomizer {

	private static final Log log = LogFactory.getLog(PieChartCustomizer.class);

	/**
	 * Only the presence of this property matters; its value is not read.
	 */
	public static final String PROPERTY_COMPUTE_PERCENTAGES = "com.brirenex.ji.adhoc.jr.compute.percentages";
    public static final String PROPERTY_MEASURE_MASK = "com.brirenex.ji.adhoc.jr.measure.mask";
    public static final String PROPERTY_DISPLAY_LEGEND = "com.brirenex.ji.adhoc.jr.display.legend";

    @Override
	public void customize(JFreeChart chart, JRChart chartElement) {
		super.customize(chart, chartElement);

		// The null check means an element without a properties map never reaches
		// computePercentages.
		if (chartElement.getPropertiesMap() != null && chartElement.getPropertiesMap().containsProperty(PROPERTY_COMPUTE_PERCENTAGES)) {
			computePercentages(chart, chartElement);
		}


	}

	protected void computePercentages(JFreeChart chart, JRChart chartElement) {
		// Assumes the chart's plot is a PiePlot; any other plot fails the cast.
		PiePlot plot = (PiePlot)chart.getPlot();
		PieDataset dataset = plot.getDataset();
		double total = 0d;
		for (Iterator it = dataset.getKeys().iterator(); it.hasNext(); ) {
			Comparable key = (Comparable)it.next();
			Number value = dataset.getValue(key);
			total += value.doubleValue();
		}
        // The locale comes from the report's REPORT_LOCALE parameter, looked up through the base
        // class.
        Locale locale = (Locale)getParameterValue(JRParameter.REPORT_LOCALE);
		String mask = chartElement.getPropertiesMap().getProperty(PROPERTY_MEASURE_MASK);
        // The legend flag defaults to false when the property is absent.
        boolean legend = filler.getPropertiesUtil().getBooleanProperty(chartElement.getPropertiesMap(), PROPERTY_DISPLAY_LEGEND, false);
		Map<Comparable<?>,String> labels = new HashMap<Comparable<?>,String>();
		for (Iterator it = dataset.getKeys().iterator(); it.hasNext(); ) {
			Comparable key = (Comparable)it.next();
			Number value = dataset.getValue(key);
            double percent = AdhocReportUtils.calculatePercentage(value.doubleValue(), total);
            // The share is formatted as a Double with the mask. For example, slices 1 and 3 total
            // 4, so the first label is built from calculatePercentage(1, 4).
            String formattedValue = AdHocFormattingServiceImpl.getInstance().formatValue(percent,mask,Double.class.getName(),locale,null);
            String label = AdhocFormatHelper.buildPieLabel(key,formattedValue,legend,mask,locale,null);
            labels.put(key,label);
		}
		if (plot.getLabelGenerator() instanceof PieLabelGenerator) {
			// The new generator maps each key to its prebuilt label and replaces the existing one.
			PieLabelGenerator percentLabels = new PieLabelGenerator(labels);
			plot.setLabelGenerator(percentLabels);
		} else {
	        log.warn("Pie label generator is not a PieLabelGenerator, not changing labels");
		}

	}

	
}
