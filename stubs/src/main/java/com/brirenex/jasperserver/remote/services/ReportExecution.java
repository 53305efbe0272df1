/*
 * Stand-in for com.brirenex.jasperserver.remote.services.ReportExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;

public class ReportExecution {

    private String requestId;
    private String reportURI;
    private ReportUnitResult finalReportUnitResult;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getReportURI() {
        return reportURI;
    }

    public void setReportURI(String reportURI) {
        this.reportURI = reportURI;
    }

    public ReportUnitResult getFinalReportUnitResult() {
        return finalReportUnitResult;
    }

    public void setFinalReportUnitResult(ReportUnitResult finalReportUnitResult) {
        this.finalReportUnitResult = finalReportUnitResult;
    }
}
