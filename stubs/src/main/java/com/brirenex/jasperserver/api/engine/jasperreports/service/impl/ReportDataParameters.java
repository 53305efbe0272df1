/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportDataParameters,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.util.HashMap;
import java.util.Map;

public class ReportDataParameters {

    private final Map<String, Object> reportParameters = new HashMap<String, Object>();

    public void addReportParameter(String name, Object value) {
        reportParameters.put(name, value);
    }

    public Map<String, Object> getReportParameters() {
        return reportParameters;
    }
}
