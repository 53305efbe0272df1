/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportJobContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.metadata.common.domain.DataContainer;

public interface ReportJobContext {

    ReportExecutionJob getReportExecutionJob();

    ReportJob getReportJob();

    String getReportUnitURI();

    String getBaseFilename();

    DataContainer createDataContainer(Output output);
}
