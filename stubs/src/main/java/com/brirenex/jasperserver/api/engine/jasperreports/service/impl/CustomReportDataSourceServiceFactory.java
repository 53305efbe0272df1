/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CustomReportDataSourceServiceFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDataSourceDefinition;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

public interface CustomReportDataSourceServiceFactory {

    CustomDataSourceDefinition getDefinition(CustomReportDataSource dataSource);

    ReportDataSourceService createService(CustomReportDataSource dataSource);
}
