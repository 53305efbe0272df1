/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.DashboardParameters,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

import com.brirenex.jasperserver.dto.reports.ReportParameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a dashboard export, one {@link ReportParameter} per name.
 */
public class DashboardParameters {
    private List<ReportParameter> dashboardParameters;

    public DashboardParameters() {
    }

    public DashboardParameters(List<ReportParameter> dashboardParameters) {
        this.dashboardParameters = dashboardParameters;
    }

    public List<ReportParameter> getDashboardParameters() {
        return dashboardParameters;
    }

    public DashboardParameters setDashboardParameters(List<ReportParameter> dashboardParameters) {
        this.dashboardParameters = dashboardParameters;
        return this;
    }

    /** The parameters in request form: name to values, in list order. */
    public Map<String, String[]> getRawParameters() {
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        if (dashboardParameters != null) {
            for (ReportParameter parameter : dashboardParameters) {
                List<String> values = parameter.getValues();
                result.put(parameter.getName(), values == null ? new String[0] : values.toArray(new String[values.size()]));
            }
        }
        return result;
    }
}
