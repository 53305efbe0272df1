/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.ComponentParameters,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

import com.brirenex.jasperserver.dto.reports.ReportParameter;

import java.util.List;

/**
 * Parameter values a component had in the viewer.
 */
public class ComponentParameters extends RuntimeComponentAttribute {
    private List<ReportParameter> parameters;

    public List<ReportParameter> getParameters() {
        return parameters;
    }

    public ComponentParameters setParameters(List<ReportParameter> parameters) {
        this.parameters = parameters;
        return this;
    }
}
