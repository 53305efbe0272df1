/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.DashboardExportExecutionListWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

import java.util.List;

/**
 * List of dashboard exports, as one REST entity.
 */
public class DashboardExportExecutionListWrapper {
    private List<DashboardExportExecution> executions;

    public List<DashboardExportExecution> getExecutions() {
        return executions;
    }

    public DashboardExportExecutionListWrapper setExecutions(List<DashboardExportExecution> executions) {
        this.executions = executions;
        return this;
    }
}
