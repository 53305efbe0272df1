/*
 * Stand-in for com.brirenex.jasperserver.war.action.ReportSchedulingListAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

public class ReportSchedulingListAction extends MultiAction {

    private ReportSchedulingService schedulingService;
    private String reportUnitURIAttrName;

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
