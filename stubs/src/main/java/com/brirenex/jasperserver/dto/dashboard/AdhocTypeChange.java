/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.AdhocTypeChange,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

/**
 * The chart type of an ad hoc view component was changed in the viewer.
 */
public class AdhocTypeChange extends RuntimeComponentAttribute {
    private String updatedChartType;

    public String getUpdatedChartType() {
        return updatedChartType;
    }

    public AdhocTypeChange setUpdatedChartType(String updatedChartType) {
        this.updatedChartType = updatedChartType;
        return this;
    }
}
