/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.service;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

public interface ReportDataSourceServiceFactory {

    ReportDataSourceService createService(ReportDataSource reportDataSource);
}
