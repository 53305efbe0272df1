/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ExecutionStatusObject,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class ExecutionStatusObject {
    private ExecutionStatus value;
    private ErrorDescriptor errorDescriptor;

    public ExecutionStatus getValue() {
        return value;
    }

    public ExecutionStatusObject setValue(ExecutionStatus value) {
        this.value = value;
        return this;
    }

    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    public ExecutionStatusObject setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        this.errorDescriptor = errorDescriptor;
        return this;
    }
}
