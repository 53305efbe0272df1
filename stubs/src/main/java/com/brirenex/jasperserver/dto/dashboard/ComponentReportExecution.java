/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.ComponentReportExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

/**
 * A report execution already running for a component, to be reused by the export.
 */
public class ComponentReportExecution extends RuntimeComponentAttribute {
    private String reportExecutionId;

    public String getReportExecutionId() {
        return reportExecutionId;
    }

    public ComponentReportExecution setReportExecutionId(String reportExecutionId) {
        this.reportExecutionId = reportExecutionId;
        return this;
    }
}
