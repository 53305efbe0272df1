/*
 * Stand-in for com.brirenex.jasperserver.war.action.ReportJobEditAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Form action of the report job editor. Loading and saving jobs through the scheduling service is not
 * part of this stand-in: the form object is a new job.
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;

public class ReportJobEditAction extends FormAction {

    private String reportUnitURIAttrName;
    private String isNewModeAttrName;

    protected Object createFormObject(RequestContext context) {
        return new ReportJob();
    }

    protected boolean isNewMode(RequestContext context) {
        return Boolean.TRUE.equals(context.getFlowScope().get(getIsNewModeAttrName()));
    }

    /**
     * The URI of the resource a new job belongs to: the flow's report unit.
     */
    protected String newJobOwnerURI(RequestContext context) {
        return context.getFlowScope().getString(getReportUnitURIAttrName());
    }

    public String getReportUnitURIAttrName() {
        return reportUnitURIAttrName;
    }

    public void setReportUnitURIAttrName(String reportUnitURIAttrName) {
        this.reportUnitURIAttrName = reportUnitURIAttrName;
    }

    public String getIsNewModeAttrName() {
        return isNewModeAttrName;
    }

    public void setIsNewModeAttrName(String isNewModeAttrName) {
        this.isNewModeAttrName = isNewModeAttrName;
    }
}
