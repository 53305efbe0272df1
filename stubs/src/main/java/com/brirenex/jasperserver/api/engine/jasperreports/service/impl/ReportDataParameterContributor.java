/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportDataParameterContributor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequestBase;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import net.sf.jasperreports.engine.JasperReport;

public interface ReportDataParameterContributor {

    void addDataParameters(ExecutionContext context, ReportUnitRequestBase request,
            ReportUnit reportUnit, JasperReport report, ReportDataParameters parameters);
}
