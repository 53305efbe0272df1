/*
 * Declares getters returning a chart engine, a chart state and a view model.
 */
package com.brirenex.ji.adhoc;

public interface InteractiveChartEngineContainer {
    public InteractiveChartEngine getInteractiveChartEngine();
    public AdhocChartState getChartState();
    public ChartViewModel getViewModel();
}
