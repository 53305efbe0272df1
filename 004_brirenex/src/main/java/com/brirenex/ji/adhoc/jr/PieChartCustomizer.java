/*
 * Replaces the slice labels of a pie chart with each slice's share of the total, but only when the
 * chart element carries the compute-percentages property. After the base class applies the
 * background, computePercentages sums every slice value. It then turns each value into a
 * percentage, formats it with the measure mask and report locale, and builds a label text. A new
 * PieLabelGenerator holding the map of slice key to label is then installed. The dataset values
 * themselves are left unchanged; only the label text changes.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.ji.adhoc.AdhocFormatHelper;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.charts.util.PieLabelGenerator;
import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.util.JRProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;

/**
 * JRChartCustomizer for pie charts with percentage mode
 *
 * @see BaseAdhocCustomizer
 */
public class PieChartCustomizer extends BaseAdhocCustomizer {

    private static final Log log = LogFactory.getLog(PieChartCustomizer.class);

    public static final String PROPERTY_COMPUTE_PERCENTAGES = "com.brirenex.ji.adhoc.jr.compute.percentages";
    public static final String PROPERTY_MEASURE_MASK = "com.brirenex.ji.adhoc.jr.measure.mask";
    public static final String PROPERTY_DISPLAY_LEGEND = "com.brirenex.ji.adhoc.jr.display.legend";

    /**
     * {@inheritDoc}
     */
    public void customize(JFreeChart chart, JRChart chartElement) {
        //call super, which handles background
        super.customize(chart,chartElement);
        // The properties map is checked for null first. The property only has to be present; its
        // value is never read.
        if (chartElement.getPropertiesMap() != null && chartElement.getPropertiesMap().containsProperty(PROPERTY_COMPUTE_PERCENTAGES)){
            computePercentages(chart, chartElement);
        }
    }

    /**
     * Compute the percentages of the pie slices and use them as labels
     * @param chart the chart
     * @param chartElement the report element
     */
    protected void computePercentages(JFreeChart chart, JRChart chartElement) {
        PiePlot plot = (PiePlot)chart.getPlot();
        PieDataset dataset = plot.getDataset();

        // First pass: the total is needed before any share can be computed. For example, with
        // slice values 30 and 10 the total is 40, and each slice is then measured against 40.
        double total = 0;
        for(Iterator it = dataset.getKeys().iterator();it.hasNext();){
            Comparable key = (Comparable)it.next();
            Number value = dataset.getValue(key);
            total+=value.doubleValue();
        }
        // The locale comes from the report's REPORT_LOCALE parameter, so labels follow the
        // report's locale rather than the server's.
        Locale locale = (Locale)getParameterValue(JRParameter.REPORT_LOCALE);
        String mask = chartElement.getPropertiesMap().getProperty(PROPERTY_MEASURE_MASK);
        // If the display-legend property is absent, it is treated as false.
        boolean legend = JRProperties.getBooleanProperty(chartElement.getPropertiesMap(), PROPERTY_DISPLAY_LEGEND, false);
        // Keyed by the same slice keys as the dataset, so the generator can look up each slice's
        // label.
        Map labels = new HashMap();
        for(Iterator it = dataset.getKeys().iterator();it.hasNext();){
            Comparable key = (Comparable)it.next();
            Number value = dataset.getValue(key);
            double percent = AdhocReportUtils.calculatePercentage(value.doubleValue(),total);
            String formattedValue = AdhocEngineServiceImpl.getInstance().formatValue(Double.valueOf(percent),mask, Double.class.getName(),locale, null);
            String label = AdhocFormatHelper.buildPieLabel(key, formattedValue, legend, mask, locale, null);
            labels.put(key, label);
        }
        // Labels are replaced only if the plot already uses a PieLabelGenerator; otherwise a
        // warning is logged and the existing labels stay.
        if (plot.getLabelGenerator() instanceof PieLabelGenerator){
            PieLabelGenerator percentLabels = new PieLabelGenerator(labels);
            ((PiePlot)chart.getPlot()).setLabelGenerator(percentLabels);
        } else {
            log.warn("Pie label generator is not a PieLabelGenerator, not changing labels");
        }
    }
}
