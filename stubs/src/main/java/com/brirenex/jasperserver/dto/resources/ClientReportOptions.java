/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientReportOptions,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

import com.brirenex.jasperserver.dto.reports.ReportParameters;

public class ClientReportOptions extends ClientResource<ClientReportOptions> {
    private String reportUri;
    private ReportParameters reportParameters;

    public String getReportUri() {
        return reportUri;
    }

    public ClientReportOptions setReportUri(String reportUri) {
        this.reportUri = reportUri;
        return this;
    }

    public ReportParameters getReportParameters() {
        return reportParameters;
    }

    public ClientReportOptions setReportParameters(ReportParameters reportParameters) {
        this.reportParameters = reportParameters;
        return this;
    }
}
