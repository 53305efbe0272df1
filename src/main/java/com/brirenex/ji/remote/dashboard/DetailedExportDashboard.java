/*
 * Render result for a detailed export. It carries the exported bytes and a string map of report
 * executions, and passes itself to a handler through handleResult.
 */
package com.brirenex.ji.remote.dashboard;

import java.util.Map;

public class DetailedExportDashboard implements RenderedDashboard {
    private byte[] exportData;
    private Map<String, String> reportExecutions;

    public byte[] getExportData() {
        return exportData;
    }

    public void setExportData(byte[] exportData) {
        this.exportData = exportData;
    }

    public Map<String, String> getReportExecutions() {
        return reportExecutions;
    }

    public void setReportExecutions(Map<String, String> reportExecutions) {
        this.reportExecutions = reportExecutions;
    }


    @Override
    public void handleResult(RenderedDashboardHandler handler) {
        handler.handleDetailedExportDashboard(this);
    }
}
