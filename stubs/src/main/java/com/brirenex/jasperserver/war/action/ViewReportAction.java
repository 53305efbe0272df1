/*
 * Stand-in for com.brirenex.jasperserver.war.action.ViewReportAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Report viewer flow action: keeps the report context and result of the flow and the audit event of
 * the input controls query; runs the report through the engine on the calling thread.
 */
package com.brirenex.jasperserver.war.action;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sf.jasperreports.engine.JRParameter;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequestBase;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

public class ViewReportAction extends ReportParametersAction {

    public static final String INPUT_CONTROLS_QUERY_AUDIT_EVENT = "inputControlsQuery";

    private WebflowReportContextAccessor reportContextAccessor = new WebflowReportContextAccessor();
    private AuditContext auditContext;
    private String reportResultAttrName = "reportResult";
    private String reportLocaleAttrName = "reportLocale";
    private String flowAttributeJasperPrintName = "jasperPrintName";
    private String flowAttributePageIndex = "pageIndex";
    private String flowAttributeReportRequestId = "reportRequestId";
    private String flowAttributeRunningRequestId = "runningReportRequestId";

    protected ReportLoadingService reportLoadingService;

    public Event checkForParams(RequestContext context) {
        return success();
    }

    /**
     * Runs the flow's report on the starting values of its input controls (initialValueProvider): the report unit
     * goes to flow scope, the filled report becomes the flow's report result.
     */
    public Event runReport(RequestContext context) {
        ExecutionContext executionContext = getExecutionContext(context);
        String reportURI = getReportURI(context);
        ReportUnit reportUnit = (ReportUnit) repository.getResource(executionContext, reportURI, ReportUnit.class);
        context.getFlowScope().put(getReportUnitObjectAttrName(), reportUnit);

        InputValueProvider values = initialValueProvider(context);
        Map<String, Object> parameters = new HashMap<String, Object>();
        for (InputControl control : getInputControls(executionContext, reportUnit)) {
            Object value = values.getValue(control.getName());
            if (value != null) {
                parameters.put(control.getName(), value);
            }
        }
        addReportExecutionParameters(context, parameters);

        ReportUnitRequest request = new ReportUnitRequest(reportURI, parameters);
        request.setReportContext(getReportContext(context));
        startReportExecution(context, request);
        try {
            setJasperPrint(context, (ReportUnitResult) engine.execute(executionContext, request));
        } finally {
            endReportExecution(context);
        }
        return success();
    }

    protected void setReportLocale(RequestContext context) {
        context.getFlowScope().put(reportLocaleAttrName, LocaleContextHolder.getLocale());
    }

    protected ReportUnitResult getCurrentReportResult(RequestContext context) {
        return (ReportUnitResult) context.getFlowScope().get(reportResultAttrName);
    }

    protected void createInputControlsAuditEvent() {
        if (auditContext != null) {
            auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
                public void execute() {
                    auditContext.createAuditEvent(INPUT_CONTROLS_QUERY_AUDIT_EVENT);
                }
            });
        }
    }

    protected void setResourceUriToInputControlsAuditEvent(final String resourceUri) {
        if (auditContext != null) {
            auditContext.doInAuditContext(INPUT_CONTROLS_QUERY_AUDIT_EVENT, new AuditContext.AuditContextCallbackWithEvent() {
                public void execute(AuditEvent auditEvent) {
                    auditEvent.setResourceUri(resourceUri);
                }
            });
        }
    }

    public WebflowReportContextAccessor getReportContextAccessor() {
        return reportContextAccessor;
    }

    public void setReportContextAccessor(WebflowReportContextAccessor reportContextAccessor) {
        this.reportContextAccessor = reportContextAccessor;
    }

    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

    public void setReportResultAttrName(String reportResultAttrName) {
        this.reportResultAttrName = reportResultAttrName;
    }

    public void setReportLocaleAttrName(String reportLocaleAttrName) {
        this.reportLocaleAttrName = reportLocaleAttrName;
    }

    /**
     * The report result of the flow is kept in flow scope; the id under which it is stored is kept
     * as the jasper print id.
     */
    protected void setJasperPrint(RequestContext context, ReportUnitResult result) {
        context.getFlowScope().put(reportResultAttrName, result);
        setJasperPrintId(context, result == null ? null : UUID.randomUUID().toString());
    }

    protected void removeCurrentJasperPrint(RequestContext context) {
        context.getFlowScope().remove(reportResultAttrName);
        setJasperPrintId(context, null);
    }

    protected String getJasperPrintId(RequestContext context) {
        return (String) context.getFlowScope().get(flowAttributeJasperPrintName);
    }

    protected void setJasperPrintId(RequestContext context, String jasperPrintId) {
        if (jasperPrintId == null) {
            context.getFlowScope().remove(flowAttributeJasperPrintName);
        } else {
            context.getFlowScope().put(flowAttributeJasperPrintName, jasperPrintId);
        }
    }

    protected void setReportRequestId(RequestContext context, String requestId) {
        context.getFlowScope().put(flowAttributeReportRequestId, requestId);
    }

    /**
     * The flow's report context goes to the report as its REPORT_CONTEXT parameter.
     */
    protected void addReportExecutionParameters(RequestContext context, Map parameterValues) {
        parameterValues.put(JRParameter.REPORT_CONTEXT, getReportContext(context));
    }

    protected WebflowReportContext getReportContext(RequestContext context) {
        return reportContextAccessor.getContext(context, true);
    }

    /**
     * Reports of this stand-in run on the calling thread.
     */
    protected boolean isAsyncReport(RequestContext context) {
        // Fixed at false in this stub, so a report is never treated as asynchronous and runReport
        // always waits for the engine on the calling thread; the host server's action can also run
        // reports in the background.
        return false;
    }

    protected void startReportExecution(RequestContext context, ReportUnitRequestBase request) {
        context.getFlowScope().put(flowAttributeRunningRequestId, request.getId());
    }

    protected void endReportExecution(RequestContext context) {
        context.getFlowScope().remove(flowAttributeRunningRequestId);
    }

    public String getFlowAttributeJasperPrintName() {
        return flowAttributeJasperPrintName;
    }

    public void setFlowAttributeJasperPrintName(String flowAttributeJasperPrintName) {
        this.flowAttributeJasperPrintName = flowAttributeJasperPrintName;
    }

    public String getFlowAttributePageIndex() {
        return flowAttributePageIndex;
    }

    public void setFlowAttributePageIndex(String flowAttributePageIndex) {
        this.flowAttributePageIndex = flowAttributePageIndex;
    }

    public void setReportLoadingService(ReportLoadingService reportLoadingService) {
        this.reportLoadingService = reportLoadingService;
    }
}
