/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.InternalReportExecutorProducer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

public class InternalReportExecutorProducer {

    public ReportExecutor createReportExecutor(ReportJobContext reportJobContext) {
        throw new UnsupportedOperationException("InternalReportExecutorProducer.createReportExecutor");
    }
}
