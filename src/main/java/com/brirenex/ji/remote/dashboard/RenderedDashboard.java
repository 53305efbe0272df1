/*
 * Rendered dashboard results are passed to a RenderedDashboardHandler through handleResult.
 */
package com.brirenex.ji.remote.dashboard;

public interface RenderedDashboard {

    void handleResult(RenderedDashboardHandler handler);
}
