/*
 * Looks up configured error texts for chart types in an injected map keyed by string; the
 * ChartType overload uses the type's toString as key.
 */
package com.brirenex.ji.adhoc.util;

import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;

import java.util.Map;

public class AdhocChartTypeNotRenderableMessages {
    /**
     * Must be set before any lookup; a key with no entry gives null.
     */
    private Map<String, String> chartTypeMessages;

    public Map<String, String> getChartTypeMessages() {
        return chartTypeMessages;
    }

    public void setChartTypeMessages(Map<String, String> chartTypeMessages) {
        this.chartTypeMessages = chartTypeMessages;
    }

    public String getMessageForChartType(IntelligentChartStateDelegate.ChartType chartType) {
        return chartTypeMessages.get(chartType.toString());
    }

    public String getMessageForChartType(String chartType) {
        return chartTypeMessages.get(chartType);
    }
}
