/*
 * Has one callback per rendered result kind: screenshot or detailed export.
 */
package com.brirenex.ji.remote.dashboard;

public interface RenderedDashboardHandler {
    void handleDashboardScreenshot(DashboardScreenshot result);

    void handleDetailedExportDashboard(DetailedExportDashboard result);
}
