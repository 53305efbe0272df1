/*
 * Stand-in for com.brirenex.jasperserver.remote.reports.ReportParametersHelper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.reports;

import com.brirenex.jasperserver.dto.reports.ReportParameter;
import com.brirenex.jasperserver.dto.reports.ReportParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportParametersHelper {

    public static Map<String, String[]> toRawParameters(ReportParameters reportParameters) {
        return toRawParameters(reportParameters == null ? null : reportParameters.getReportParameters());
    }

    public static Map<String, String[]> toRawParameters(List<ReportParameter> reportParameters) {
        Map<String, String[]> rawParameters = new LinkedHashMap<String, String[]>();
        if (reportParameters != null) {
            for (ReportParameter parameter : reportParameters) {
                List<String> values = parameter.getValues();
                rawParameters.put(parameter.getName(), values == null ? new String[0] : values.toArray(new String[values.size()]));
            }
        }
        return rawParameters;
    }

    public static ReportParameters fromRawParameters(Map<String, String[]> rawParameters) {
        List<ReportParameter> reportParameters = new ArrayList<ReportParameter>();
        if (rawParameters != null) {
            for (Map.Entry<String, String[]> entry : rawParameters.entrySet()) {
                reportParameters.add(new ReportParameter().setName(entry.getKey())
                        .setValues(entry.getValue() == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(entry.getValue()))));
            }
        }
        return new ReportParameters(reportParameters);
    }
}
