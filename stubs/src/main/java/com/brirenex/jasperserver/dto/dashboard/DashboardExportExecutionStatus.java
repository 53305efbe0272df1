/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.DashboardExportExecutionStatus,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

/**
 * State of an asynchronous dashboard export: its id, progress and status.
 */
public class DashboardExportExecutionStatus {
    public enum Status {execution, ready, failed, cancelled}

    private String id;
    private int progress;
    private Status status;

    public String getId() {
        return id;
    }

    public DashboardExportExecutionStatus setId(String id) {
        this.id = id;
        return this;
    }

    public int getProgress() {
        return progress;
    }

    public DashboardExportExecutionStatus setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public DashboardExportExecutionStatus setStatus(Status status) {
        this.status = status;
        return this;
    }
}
