/*
 * Paints a gradient background on the JFreeChart when the report chart element names a gradient
 * direction in its properties. Subclasses call super.customize first so the background is set
 * before their own changes.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.ji.adhoc.AdhocChart;
import com.brirenex.ji.adhoc.ChartGradient;

import net.sf.jasperreports.engine.JRAbstractChartCustomizer;
import net.sf.jasperreports.engine.JRChart;

import org.jfree.chart.JFreeChart;

/**
 * Base customizer for Adhoc Charts. Takes care of background gradients
 *
 */
public class BaseAdhocCustomizer extends JRAbstractChartCustomizer{

    public static final String PROPERTY_BACKGROUND_GRADIENT_DIRECTION = "com.brirenex.ji.adhoc.jr.chart.background.gradient.direction";

    public void customize(JFreeChart jfreeChart, JRChart chartElement) {
        setChartBackground(jfreeChart, chartElement);
    }

    protected void setChartBackground(JFreeChart jfreeChart, JRChart chartElement) {
        // Elements without any properties keep their default background.
        if (chartElement.hasProperties()){
             ChartGradient gradient = ChartGradient.fromString(chartElement.getPropertiesMap().getProperty(PROPERTY_BACKGROUND_GRADIENT_DIRECTION));
             // A direction of NONE leaves the background as it is. Any other direction builds a
             // gradient from the element's back color, width and height.
             if (gradient!= ChartGradient.NONE){
                 jfreeChart.setBackgroundPaint(AdhocChart.getGradientPaint(gradient,chartElement.getBackcolor(),chartElement.getWidth(),chartElement.getHeight()));
             }
        }
    }
}
