/*
 * Gives callers the chart state that an object holds.
 */
package com.brirenex.ji.adhoc;

public interface AdhocChartStateContainer {
    AdhocChartState getChartState();
}
