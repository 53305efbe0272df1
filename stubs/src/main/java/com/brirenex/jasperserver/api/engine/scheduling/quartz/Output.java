/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.Output,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import net.sf.jasperreports.engine.JRPropertiesHolder;
import net.sf.jasperreports.engine.JasperPrint;

import org.quartz.JobExecutionException;

public interface Output {

    ReportOutput getOutput(ReportJobContext jobContext, JasperPrint jasperPrint) throws JobExecutionException;

    Boolean isPaginationPreferred(JRPropertiesHolder propertiesHolder);

    String getFileExtension();

    String getFileType();
}
