/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.service.EngineService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.service;

import java.util.Map;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.domain.Request;
import com.brirenex.jasperserver.api.engine.common.domain.Result;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaData;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import net.sf.jasperreports.engine.JasperReport;

public interface EngineService {

    Result execute(ExecutionContext context, Request request);

    ReportDataSourceService createDataSourceService(ReportDataSource dataSource);

    ExecutionContext getRuntimeExecutionContext();

    CustomDomainMetaData getMetaDataFromConnector(CustomReportDataSource dataSource);

    JasperReport getMainJasperReport(ExecutionContext context, String reportUnitURI);

    ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context, String reportURI, Map initialParameters);

    ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context, InputControlsContainer icContainer, Map initialParameters);
}
