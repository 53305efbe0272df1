/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.domain.impl;

import java.util.Map;

public class ReportUnitRequest extends ReportUnitRequestBase {

    private String reportUnitUri;

    public ReportUnitRequest(String reportUnitUri, Map reportParameters) {
        super(reportParameters);
        this.reportUnitUri = reportUnitUri;
    }

    public String getReportUnitUri() {
        return reportUnitUri;
    }

    public void setReportUnitUri(String reportUnitUri) {
        this.reportUnitUri = reportUnitUri;
    }
}
