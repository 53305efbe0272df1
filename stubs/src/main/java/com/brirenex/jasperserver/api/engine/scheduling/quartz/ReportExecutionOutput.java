/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportExecutionOutput,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import java.util.function.Consumer;

import org.quartz.JobExecutionException;

public interface ReportExecutionOutput {

    String getOutputFormat();

    void createReportOutput(ReportJobContext reportJobContext, Consumer<ReportOutput> outputConsumer) throws JobExecutionException;
}
