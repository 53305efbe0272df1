/*
 * Stand-in for com.brirenex.jasperserver.war.action.ReportSchedulingListAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.action;

import java.util.List;

import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

public class ReportSchedulingListAction extends MultiAction {

    private ReportSchedulingService schedulingService;
    private String reportUnitURIAttrName;

    /**
     * The list step: the jobs loadJobList finds and the URI of their owner, in flow scope as "jobs" and "ownerURI".
     */
    public Event listJobs(RequestContext context) {
        context.getFlowScope().put("jobs", loadJobList(context));
        context.getFlowScope().put("ownerURI", getOwnerURI(context));
        return success();
    }

    protected List loadJobList(RequestContext context) {
        return schedulingService.getScheduledJobs(getExecutionContext(context), getOwnerURI(context));
    }

    protected ExecutionContext getExecutionContext(RequestContext context) {
        return JasperServerUtil.getExecutionContext(context);
    }

    /**
     * The URI of the resource whose jobs are listed: the flow's report unit.
     */
    protected String getOwnerURI(RequestContext context) {
        return context.getFlowScope().getString(getReportUnitURIAttrName());
    }

    public ReportSchedulingService getSchedulingService() {
        return schedulingService;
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
}
