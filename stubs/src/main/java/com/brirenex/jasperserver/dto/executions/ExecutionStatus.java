/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ExecutionStatus,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

public enum ExecutionStatus {
    ready, queued, execution, cancelled, failed
}
