/*
 * Exception raised when an ad hoc state's intelligent chart type cannot be rendered; it keeps the
 * state so handlers can build a specific message.
 */
package com.brirenex.ji.adhoc.util;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;

public class AdhocChartTypeNotRenderable extends JSException {
    private final AdhocUnifiedState state;

    public AdhocChartTypeNotRenderable(AdhocUnifiedState state) {
        // getChartType rereads the type from the stored state rather than keeping this value.
        super("Chart type " + state.getIntelligentChartState().getType() + " cannot be rendered");
        this.state = state;
    }

    public IntelligentChartStateDelegate.ChartType getChartType() {
        return state.getIntelligentChartState().getType();
    }

    public AdhocUnifiedState getAdhocState() {
        return state;
    }
}
