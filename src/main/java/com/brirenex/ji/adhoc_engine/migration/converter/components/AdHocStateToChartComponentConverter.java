/*
 * Builds a ChartComponent from an ad hoc state in chart mode by copying the intelligent chart
 * settings onto the component one by one. The chart type is translated to a view chart type name,
 * and the advanced properties are reshaped from a list of pairs into an ordered map.
 */
package com.brirenex.ji.adhoc_engine.migration.converter.components;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.AdvancedChartProperty;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.factory.AdhocFactory;
import com.brirenex.ji.adhoc.service.HighchartsReportBuilder;
import com.brirenex.ji.adhoc_engine.view.chart.ChartComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdHocStateToChartComponentConverter extends MultiAxisStateToComponentConverter<ChartComponent> {
    public AdHocStateToChartComponentConverter(Locale locale, AdhocFactory adhocFactory) {
        super(locale, adhocFactory);
    }

    /**
     * Only the modes "ichart" and "olap_ichart" pass. Any other mode, including null, throws
     * IllegalArgumentException; a null mode reports "null" in the message. Because convert calls
     * this first, no component is created for a rejected state.
     */
    @Override
    protected void checkSupportedState(AdhocUnifiedState state) {
        String stateType = state.getMode();
        if (!"ichart".equals(stateType) && !"olap_ichart".equals(stateType)) {
            throw new IllegalArgumentException(String.format("Unsupported state type: %s", stateType));
        }
    }

    @Override
    protected ChartComponent createComponent() {
        return new ChartComponent();
    }

    @Override
    protected void convertProperties(AdhocUnifiedState state, ChartComponent component) {
        IntelligentChartStateDelegate chartState = state.getIntelligentChartState();
        component.setChartType(HighchartsReportBuilder.getAdhocViewChartType(chartState.getType()).getName());
        component.setxAxisRotation(chartState.getXAxisRotation());
        component.setyAxisRotation(chartState.getYAxisRotation());
        component.setxAxisStep(chartState.getXAxisStep());
        component.setyAxisStep(chartState.getYAxisStep());
        component.setLegend(chartState.getLegend());
        component.setShowDataPoints(chartState.getShowDataPoints());
        component.setAdvancedProperties(convertToAdvancedProperties(chartState.getAdvancedProperties()));
        component.setAlignment(chartState.getAlignment());
        component.setShowMeasureOnValueAxis(chartState.getShowMeasureOnValueAxis());
        component.setLegendBorder(chartState.isLegendBorder());
        component.setShowSingleMeasuresLabels(chartState.isShowSingleMeasuresLabels());
        component.setAutoScaleFonts(chartState.isAutoScaleFonts());
        component.setShowScatterLine(chartState.isShowScatterLine());
        component.setGaugesMinValue(chartState.getGaugesMinValue());
        component.setGaugesMaxValue(chartState.getGaugesMaxValue());
        component.setGaugesDecimalPlaces(chartState.getGaugesDecimalPlaces());
        component.setColor1Stop(chartState.getColor1Stop());
        component.setColor2Stop(chartState.getColor2Stop());
        component.setColor3Stop(chartState.getColor3Stop());
        component.setColor4Stop(chartState.getColor4Stop());
        component.setGaugeStopColors(chartState.getGaugeStopColors());
        component.setGaugesLayout(chartState.getGaugesLayout());
        component.setGaugesSuffixLabel(chartState.getGaugesSuffixLabel());
        component.setSeriesColors(chartState.getSeriesColors());
        component.setChartBackgroundColor(chartState.getChartBackgroundColor());
        component.setPlotBackgroundColor(chartState.getPlotBackgroundColor());
    }

    /**
     * Converts pair-style advanced chart properties to a map-style equivalent
     *
     * @param advancedProperties advanced chart properties as name/value pairs
     * @return a map of advanced chart property names to values, in the original order
     */
    private Map<String, String> convertToAdvancedProperties(List<AdvancedChartProperty> advancedProperties){
        // The LinkedHashMap keeps list order and is sized to the list length. A duplicate name
        // keeps its first position but takes its last value: [(a,1),(b,2),(a,3)] gives {a=3, b=2}.
        // A null list throws NullPointerException at size().
        LinkedHashMap<String, String> props = new LinkedHashMap<String, String>(advancedProperties.size());
        for (AdvancedChartProperty property : advancedProperties) {
            props.put(property.getName(), property.getValue());
        }

        return props;
    }
}
