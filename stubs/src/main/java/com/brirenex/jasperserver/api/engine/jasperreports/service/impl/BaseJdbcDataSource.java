/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.BaseJdbcDataSource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.util.Map;

import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

public abstract class BaseJdbcDataSource implements ReportDataSourceService {

    public abstract void setReportParameterValues(Map parameterValues);
}
