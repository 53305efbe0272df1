/*
 * Stand-in for com.brirenex.jasperserver.remote.services.ReportExecutionOptions,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;

import net.sf.jasperreports.engine.JasperReportsContext;

public class ReportExecutionOptions {

    private JasperReportsContext jasperReportsContext;
    private boolean async;
    private String scheduleExecutionID;
    private String scheduleResourceType;
    private PaginationParameters paginationParameters;

    public JasperReportsContext getJasperReportsContext() {
        return jasperReportsContext;
    }

    public void setJasperReportsContext(JasperReportsContext jasperReportsContext) {
        this.jasperReportsContext = jasperReportsContext;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public String getScheduleExecutionID() {
        return scheduleExecutionID;
    }

    public void setScheduleExecutionID(String scheduleExecutionID) {
        this.scheduleExecutionID = scheduleExecutionID;
    }

    public String getScheduleResourceType() {
        return scheduleResourceType;
    }

    public void setScheduleResourceType(String scheduleResourceType) {
        this.scheduleResourceType = scheduleResourceType;
    }

    public PaginationParameters getPaginationParameters() {
        return paginationParameters;
    }

    public void setPaginationParameters(PaginationParameters paginationParameters) {
        this.paginationParameters = paginationParameters;
    }
}
