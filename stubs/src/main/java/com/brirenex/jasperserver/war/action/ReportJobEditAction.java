/*
 * Stand-in for com.brirenex.jasperserver.war.action.ReportJobEditAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Form action of the report job editor. Loading existing jobs is not part of this stand-in: the form
 * object is a new job, saved through the scheduling service.
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

public class ReportJobEditAction extends FormAction {

    private String reportUnitURIAttrName;
    private String isNewModeAttrName;
    private ReportSchedulingService schedulingService;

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

    /**
     * Saves the edited job through the scheduling service; a new job belongs to newJobOwnerURI.
     */
    public Event saveJob(RequestContext context) throws Exception {
        ReportJob job = (ReportJob) getFormObject(context);
        if (isNewMode(context)) {
            if (job.getSource() == null) {
                job.setSource(new ReportJobSource());
            }
            job.getSource().setReportUnitURI(newJobOwnerURI(context));
        }
        schedulingService.scheduleJob(JasperServerUtil.getExecutionContext(context), job);
        return success();
    }

    public void setSchedulingService(ReportSchedulingService schedulingService) {
        this.schedulingService = schedulingService;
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
