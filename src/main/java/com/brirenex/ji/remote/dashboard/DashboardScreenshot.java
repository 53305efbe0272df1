package com.brirenex.ji.remote.dashboard;

/**
 * Dashboard result carrying the rendered image bytes and the label of the dashboard shown.
 */
public class DashboardScreenshot implements RenderedDashboard {
    private byte[] imageData;
    private String dashboardLabel;

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public String getDashboardLabel() {
        return dashboardLabel;
    }

    public void setDashboardLabel(String dashboardLabel) {
        this.dashboardLabel = dashboardLabel;
    }

    /**
     * Lets the handler choose screenshot processing without type checks.
     */
    @Override
    public void handleResult(RenderedDashboardHandler handler) {
        handler.handleDashboardScreenshot(this);
    }
}
