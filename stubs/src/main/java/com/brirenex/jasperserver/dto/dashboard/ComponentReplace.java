/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.ComponentReplace,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

import com.brirenex.jasperserver.dto.reports.ReportParameter;

import java.util.List;

/**
 * A component shows another repository resource (by URI), run with the given parameters.
 */
public class ComponentReplace extends RuntimeComponentAttribute {
    private String resource;
    private List<ReportParameter> parameters;

    public String getResource() {
        return resource;
    }

    public ComponentReplace setResource(String resource) {
        this.resource = resource;
        return this;
    }

    public List<ReportParameter> getParameters() {
        return parameters;
    }

    public ComponentReplace setParameters(List<ReportParameter> parameters) {
        this.parameters = parameters;
        return this;
    }
}
