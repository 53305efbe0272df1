/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;

public class StaticExecutionContextProvider {

    public static ExecutionContext getExecutionContext() {
        return ExecutionContextImpl.getRuntimeExecutionContext();
    }
}
