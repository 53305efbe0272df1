/*
 * Stand-in for com.brirenex.jasperserver.dto.reports.ReportParameter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.reports;

import java.util.List;

public class ReportParameter {
    private String name;
    private List<String> values;

    public String getName() {
        return name;
    }

    public ReportParameter setName(String name) {
        this.name = name;
        return this;
    }

    public List<String> getValues() {
        return values;
    }

    public ReportParameter setValues(List<String> values) {
        this.values = values;
        return this;
    }
}
