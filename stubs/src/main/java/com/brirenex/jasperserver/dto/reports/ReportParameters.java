/*
 * Stand-in for com.brirenex.jasperserver.dto.reports.ReportParameters,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.reports;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportParameters")
public class ReportParameters {
    private List<ReportParameter> reportParameters = new ArrayList<ReportParameter>();

    public ReportParameters() {
    }

    public ReportParameters(List<ReportParameter> reportParameters) {
        this.reportParameters = reportParameters;
    }

    public List<ReportParameter> getReportParameters() {
        return reportParameters;
    }

    public ReportParameters setReportParameters(List<ReportParameter> reportParameters) {
        this.reportParameters = reportParameters;
        return this;
    }
}
