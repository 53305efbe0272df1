package com.brirenex.ji.adhoc.action.vo;

import net.sf.jasperreports.engine.JRReport;

/**
 * A report loaded for the designer, with the times the loading started and finished.
 */
public class ReportRendering {
    private final long startTime;
    private long finishTime;
    private JRReport report;

    public ReportRendering(long startTime) {
        this.startTime = startTime;
        this.finishTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * Milliseconds from start to finish; 0 until the finish time is set.
     */
    public long getRenderingTime() {
        return finishTime - startTime;
    }

    public JRReport getReport() {
        return report;
    }

    public void setReport(JRReport report) {
        this.report = report;
    }
}
