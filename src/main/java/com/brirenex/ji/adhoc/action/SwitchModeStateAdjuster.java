/*
 * Adjusts a unified ad hoc state when switching modes: only for mode "ichart" with a valid
 * time-series setup does it re-expand time series on the first row dimension.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.util.IntelligentChartUtils;

public class SwitchModeStateAdjuster {

    public static void adjust(String mode, AdhocDataStrategy strategy, AdhocUnifiedState state) throws Exception
    {
        // A null or different mode leaves the state untouched.
        if (mode != null && mode.equals("ichart"))
        {
            if (IntelligentChartUtils.isCorrectTimeSeriesConfiguration(state))
            {
                IntelligentChartUtils.adjustTimeSeriesExpansion(strategy, state,
                        state.getCrosstabState().getRowDimensions().get(0));
            }
        }
    }
}
