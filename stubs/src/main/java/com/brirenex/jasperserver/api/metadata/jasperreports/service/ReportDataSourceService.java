/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.service;

import java.util.Map;

public interface ReportDataSourceService {

    void setReportParameterValues(Map parameterValues);

    void closeConnection();
}
