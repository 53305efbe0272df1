/*
 * Holds chart display settings as a typed view over a property store inherited from BaseComponent.
 * The constructor tags each instance with component type "chart". Each accessor pair ties one
 * string key constant to one Java type: the setter writes through setProperty and returns this so
 * calls can be chained, and the getter reads back through getProperty and casts to the declared
 * type. This class keeps no values in its own fields, so the key strings are the only link between
 * a setter and its getter. Any code that fills the store by key directly must use the same types
 * the getters cast to.
 */
package com.brirenex.ji.adhoc_engine.view.chart;

import com.brirenex.ji.adhoc_engine.view.BaseComponent;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * BaseComponent is parameterized with this class itself, and the setters declared here return
 * ChartComponent, so a chain such as new ChartComponent().setChartType(t).setLegend(l) stays typed
 * as ChartComponent.
 */
public class ChartComponent extends BaseComponent<ChartComponent> implements Serializable {

    /**
     * The constructor passes this value to setComponentType; other code can compare a component's
     * type against this constant instead of repeating the literal.
     */
    public static final String COMPONENT_TYPE = "chart";
    /**
     * Keys for axes, legend, alignment, color stops and donut size. The store is keyed by the
     * string values, not the constant names, so editing a string changes where a value is saved
     * and read.
     */
    public static final String CHART_TYPE = "type";
    public static final String CHART_X_AXIS_ROTATION = "xAxisRotation";
    public static final String CHART_Y_AXIS_ROTATION = "yAxisRotation";
    public static final String CHART_X_AXIS_STEP = "xAxisStep";
    public static final String CHART_Y_AXIS_STEP = "yAxisStep";
    public static final String CHART_LEGEND = "legend";
    public static final String CHART_SHOW_DATA_POINTS = "showDataPoints";
    public static final String CHART_ALIGNMENT = "alignment";
    public static final String CHART_COLOR1_STOP = "color1Stop";
    public static final String CHART_COLOR2_STOP = "color2Stop";
    public static final String CHART_COLOR3_STOP = "color3Stop";
    public static final String CHART_COLOR4_STOP = "color4Stop";
    public static final String CHART_DONNUT_INNER_SIZE = "donnutInnerSize";

    /**
     * Gauge keys. CHART_GAUGES_STOP_COLORS maps to "gaugeStopColors", without the s after gauge,
     * so code that reads the store by literal must use that exact spelling.
     */
    public static final String CHART_GAUGES_MAX_VALUE = "gaugesMaxValue";
    public static final String CHART_GAUGES_MIN_VALUE = "gaugesMinValue";
    public static final String CHART_GAUGES_DECIMAL_PLACES = "gaugesDecimalPlaces";
    public static final String CHART_GAUGES_STOP_COLORS = "gaugeStopColors";
    public static final String CHART_GAUGES_LAYOUT = "gaugesLayout";
    public static final String CHART_GAUGES_SUFFIX_LABEL = "gaugesSuffixLabel";

    /**
     * Keys for labels, rotation, axes and display flags; the accessor pair below each key fixes
     * the Java type of its value.
     */
    public static final String CHART_LABEL_OFFSET = "labelOffset";
    public static final String CHART_ROTATE_ALL_LEVELS = "rotateAllLevels";
    public static final String CHART_ROTATION = "rotation";
    public static final String CHART_SHOW_MEASURE_ON_VALUE_AXIS = "showMeasureOnValueAxis";
    public static final String CHART_ADVANCED_PROPERTIES = "advancedProperties";
    public static final String CHART_INVERTED_AXIS = "invertedAxis";
    public static final String CHART_SHOW_LABELS = "showLabels";
    public static final String CHART_SINGLE_AXIS_COMBO_CHART = "singleAxisComboChart";
    public static final String CHART_LEGEND_BORDER = "legendBorder";
    public static final String CHART_SHOW_SINGLE_MEASURES_LABELS = "showSingleMeasuresLabels";
    public static final String CHART_AUTO_SCALE_FONTS = "autoScaleFonts";
    public static final String CHART_SHOW_SCATTER_LINE = "showScatterLine";
    
    /**
     * Color keys. CHART_BACKGROUND_COLOR is stored as "chartBackgroundColor", while the plot color
     * key has no chart prefix.
     */
    public static final String CHART_SERIES_COLORS = "seriesColors";
    public static final String CHART_BACKGROUND_COLOR = "chartBackgroundColor";
    public static final String CHART_PLOT_BACKGROUND_COLOR = "plotBackgroundColor";

    /**
     * Because the component type is set in the constructor, every instance carries "chart" before
     * any other property is set.
     */
    public ChartComponent() {
        setComponentType(COMPONENT_TYPE);
    }

    /**
     * Casts whatever getProperty returns to String. A null passes the cast and comes back as null.
     * A value of another type throws ClassCastException here, not at the point where it was
     * stored.
     */
    public String getChartType() {
        return (String) getProperty(CHART_TYPE);
    }

    /**
     * Stores the value and returns this, so setChartType(t).setLegend(l) writes two keys on the
     * same object.
     */
    public ChartComponent setChartType(String chartType) {
        setProperty(CHART_TYPE, chartType);
        return this;
    }

    public String getLegend() {
        return (String) getProperty(CHART_LEGEND);
    }

    public ChartComponent setLegend(String legend) {
        setProperty(CHART_LEGEND, legend);
        return this;
    }

    /**
     * Uses the Boolean wrapper, so an unset flag (null) is distinct from false. Callers that unbox
     * into boolean must check for null first, or unboxing throws NullPointerException.
     */
    public Boolean getShowDataPoints() {
        return (Boolean) getProperty(CHART_SHOW_DATA_POINTS);
    }

    public ChartComponent setShowDataPoints(Boolean showDataPoints) {
        setProperty(CHART_SHOW_DATA_POINTS, showDataPoints);
        return this;
    }

    /**
     * Axis rotation is stored as Integer, while getRotation below casts to Double. A value stored
     * under this key as another Number subtype, such as Double, fails this cast.
     */
    public Integer getxAxisRotation() {
        return (Integer) getProperty(CHART_X_AXIS_ROTATION);
    }

    public ChartComponent setxAxisRotation(Integer xAxisRotation) {
        setProperty(CHART_X_AXIS_ROTATION, xAxisRotation);
        return this;
    }

    public Integer getxAxisStep() {
        return (Integer) getProperty(CHART_X_AXIS_STEP);
    }

    public ChartComponent setxAxisStep(Integer xAxisStep) {
        setProperty(CHART_X_AXIS_STEP, xAxisStep);
        return this;
    }

    public Integer getyAxisRotation() {
        return (Integer) getProperty(CHART_Y_AXIS_ROTATION);
    }

    public ChartComponent setyAxisRotation(Integer yAxisRotation) {
        setProperty(CHART_Y_AXIS_ROTATION, yAxisRotation);
        return this;
    }

    public Integer getyAxisStep() {
        return (Integer) getProperty(CHART_Y_AXIS_STEP);
    }

    public ChartComponent setyAxisStep(Integer yAxisStep) {
        setProperty(CHART_Y_AXIS_STEP, yAxisStep);
        return this;
    }

    /**
     * The cast to Map<String, String> is unchecked: at runtime only the Map itself is checked. A
     * map holding non-String values is returned without error and fails later, when an entry is
     * read as String.
     */
    public Map<String, String> getAdvancedProperties() {
        return (Map<String, String>) getProperty(CHART_ADVANCED_PROPERTIES);
    }

    public ChartComponent setAdvancedProperties(Map<String, String> properties) {
        setProperty(CHART_ADVANCED_PROPERTIES, properties);
        return this;
    }

    public Boolean isShowMeasureOnValueAxis() {
        return (Boolean) getProperty(CHART_SHOW_MEASURE_ON_VALUE_AXIS);
    }

    public ChartComponent setShowMeasureOnValueAxis(Boolean showMeasureOnValueAxis) {
        setProperty(CHART_SHOW_MEASURE_ON_VALUE_AXIS, showMeasureOnValueAxis);
        return this;
    }

    /**
     * Label offset is cast to Double, so an Integer written under "labelOffset" by key fails here.
     * Numbers written directly must be boxed as Double.
     */
    public Double getLabelOffset() {
        return (Double) getProperty(CHART_LABEL_OFFSET);
    }

    public ChartComponent setLabelOffset(Double labelOffset) {
        setProperty(CHART_LABEL_OFFSET, labelOffset);
        return this;
    }

    public Boolean getRotateAllLevels() {
        return (Boolean) getProperty(CHART_ROTATE_ALL_LEVELS);
    }

    public ChartComponent setRotateAllLevels(Boolean rotateAllLevels) {
        setProperty(CHART_ROTATE_ALL_LEVELS, rotateAllLevels);
        return this;
    }

    public Boolean getInvertedAxis() {
        return (Boolean) getProperty(CHART_INVERTED_AXIS);
    }

    public ChartComponent setInvertedAxis(Boolean invertedAxis) {
        setProperty(CHART_INVERTED_AXIS, invertedAxis);
        return this;
    }

    public Boolean getShowLabels() {
        return (Boolean) getProperty(CHART_SHOW_LABELS);
    }

    public ChartComponent setShowLabels(Boolean showLabels) {
        setProperty(CHART_SHOW_LABELS, showLabels);
        return this;
    }

    public Double getRotation() {
        return (Double) getProperty(CHART_ROTATION);
    }

    public ChartComponent setRotation(Double rotation) {
        setProperty(CHART_ROTATION, rotation);
        return this;
    }

    public String getAlignment() {
        return (String) getProperty(CHART_ALIGNMENT);
    }

    public ChartComponent setAlignment(String alignment) {
        setProperty(CHART_ALIGNMENT, alignment);
        return this;
    }

    public Boolean getSingleAxisComboChart() {
        return (Boolean) getProperty(CHART_SINGLE_AXIS_COMBO_CHART);
    }

    public ChartComponent setSingleAxisComboChart(Boolean singleAxisComboChart) {
        setProperty(CHART_SINGLE_AXIS_COMBO_CHART, singleAxisComboChart);
        return this;
    }

    /**
     * Inner size is an Integer, unlike the Double color stops; anything that writes this key
     * directly must use the same type.
     */
    public Integer getDonnutInnerSize() {
        return (Integer) getProperty(CHART_DONNUT_INNER_SIZE);
    }

    public ChartComponent setDonnutInnerSize(Integer donnutInnerSize) {
        setProperty(CHART_DONNUT_INNER_SIZE, donnutInnerSize);
        return this;
    }

    public Boolean getLegendBorder() {
        return (Boolean) getProperty(CHART_LEGEND_BORDER);
    }

    public ChartComponent setLegendBorder(Boolean legendBorder) {
        setProperty(CHART_LEGEND_BORDER, legendBorder);
        return this;
    }

    public Boolean getShowSingleMeasuresLabels() {
        return (Boolean) getProperty(CHART_SHOW_SINGLE_MEASURES_LABELS);
    }

    public ChartComponent setShowSingleMeasuresLabels(Boolean showSingleMeasuresLabels) {
        setProperty(CHART_SHOW_SINGLE_MEASURES_LABELS, showSingleMeasuresLabels);
        return this;
    }

    public Boolean getAutoScaleFonts() {
        return (Boolean) getProperty(CHART_AUTO_SCALE_FONTS);
    }

    public ChartComponent setAutoScaleFonts(Boolean autoScaleFonts) {
        setProperty(CHART_AUTO_SCALE_FONTS, autoScaleFonts);
        return this;
    }

    /**
     * Minimum and maximum are stored under separate keys. Neither setter checks that the minimum
     * stays below the maximum, so keeping them in order is left to the code that reads them.
     */
    public Double getGaugesMinValue() {
        return (Double) getProperty(CHART_GAUGES_MIN_VALUE);
    }

    public ChartComponent setGaugesMinValue(Double gaugesMinValue) {
        setProperty(CHART_GAUGES_MIN_VALUE, gaugesMinValue);
        return this;
    }

    public Double getGaugesMaxValue() {
        return (Double) getProperty(CHART_GAUGES_MAX_VALUE);
    }

    public ChartComponent setGaugesMaxValue(Double gaugesMaxValue) {
        setProperty(CHART_GAUGES_MAX_VALUE, gaugesMaxValue);
        return this;
    }

    /**
     * Decimal places are kept as a String, not a number, so an Integer written under this key
     * breaks this cast.
     */
    public String getGaugesDecimalPlaces() {
        return (String) getProperty(CHART_GAUGES_DECIMAL_PLACES);
    }

    public ChartComponent setGaugesDecimalPlaces(String gaugesDecimalPlaces) {
        setProperty(CHART_GAUGES_DECIMAL_PLACES, gaugesDecimalPlaces);
        return this;
    }

    /**
     * The four color stops are separate Double keys. Nothing here checks that they rise in order
     * or stay within any range.
     */
    public Double getColor1Stop() {
        return (Double) getProperty(CHART_COLOR1_STOP);
    }

    public ChartComponent setColor1Stop(Double color1Stop) {
        setProperty(CHART_COLOR1_STOP, color1Stop);
        return this;
    }

    public Double getColor2Stop() {
        return (Double) getProperty(CHART_COLOR2_STOP);
    }

    public ChartComponent setColor2Stop(Double color2Stop) {
        setProperty(CHART_COLOR2_STOP, color2Stop);
        return this;
    }

    public Double getColor3Stop() {
        return (Double) getProperty(CHART_COLOR3_STOP);
    }

    public ChartComponent setColor3Stop(Double color3Stop) {
        setProperty(CHART_COLOR3_STOP, color3Stop);
        return this;
    }

    public Double getColor4Stop() {
        return (Double) getProperty(CHART_COLOR4_STOP);
    }

    public ChartComponent setColor4Stop(Double color4Stop) {
        setProperty(CHART_COLOR4_STOP, color4Stop);
        return this;
    }

    public Boolean getShowScatterLine() {
        return (Boolean) getProperty(CHART_SHOW_SCATTER_LINE);
    }

    public ChartComponent setShowScatterLine(Boolean showScatterLine) {
        setProperty(CHART_SHOW_SCATTER_LINE, showScatterLine);
        return this;
    }

    public String getGaugesLayout() {
        return (String) getProperty(CHART_GAUGES_LAYOUT);
    }

    public ChartComponent setGaugesLayout(String gaugesLayout) {
        setProperty(CHART_GAUGES_LAYOUT, gaugesLayout);
        return this;
    }

    /**
     * As in getAdvancedProperties, the List<String> cast only checks that the value is a List.
     * Element types are not verified until an element is used.
     */
    public List<String> getGaugeStopColors() {
        return (List<String>) getProperty(CHART_GAUGES_STOP_COLORS);
    }

    public ChartComponent setGaugeStopColors(List<String> gaugeStopColors) {
        setProperty(CHART_GAUGES_STOP_COLORS, gaugeStopColors);
        return this;
    }

    public String getGaugesSuffixLabel() {
        return (String) getProperty(CHART_GAUGES_SUFFIX_LABEL);
    }

    public ChartComponent setGaugesSuffixLabel(String gaugesSuffixLabel) {
        setProperty(CHART_GAUGES_SUFFIX_LABEL, gaugesSuffixLabel);
        return this;
    }
    
    /**
     * Series colors use the same unchecked List<String> cast; a null from getProperty is returned
     * unchanged.
     */
    public List<String> getSeriesColors() {
        return (List<String>) getProperty(CHART_SERIES_COLORS);
    }

    public ChartComponent setSeriesColors(List<String> seriesColors) {
        setProperty(CHART_SERIES_COLORS, seriesColors);
        return this;
    }

    /**
     * Background colors are plain Strings, and the setters do not check their format.
     */
    public String getChartBackgroundColor() {
        return (String) getProperty(CHART_BACKGROUND_COLOR);
    }

    public ChartComponent setChartBackgroundColor(String chartBackgroundColor) {
        setProperty(CHART_BACKGROUND_COLOR, chartBackgroundColor);
        return this;
    }

    public String getPlotBackgroundColor() {
        return (String) getProperty(CHART_PLOT_BACKGROUND_COLOR);
    }

    /**
     * Like the other setters, this returns this, so it can end a fluent sequence or continue it.
     */
    public ChartComponent setPlotBackgroundColor(String plotBackgroundColor) {
        setProperty(CHART_PLOT_BACKGROUND_COLOR, plotBackgroundColor);
        return this;
    }

}
