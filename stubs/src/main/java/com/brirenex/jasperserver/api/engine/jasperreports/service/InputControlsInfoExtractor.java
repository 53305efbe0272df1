/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.InputControlsInfoExtractor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service;

import java.util.Map;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

import net.sf.jasperreports.engine.JasperReport;

public interface InputControlsInfoExtractor {

    ReportInputControlsInformation extractInputControlsInfo(ExecutionContext context, Resource resource, Map initialParameters);

    JasperReport getJasperReport(ExecutionContext context, Resource resource);
}
