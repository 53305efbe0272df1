/*
 * Stand-in for com.brirenex.jasperserver.war.action.ViewReportAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Report viewer flow action: keeps the report context and result of the flow and the audit event of
 * the input controls query. Running reports is not part of this stand-in.
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

public class ViewReportAction extends ReportParametersAction {

    public static final String INPUT_CONTROLS_QUERY_AUDIT_EVENT = "inputControlsQuery";

    private WebflowReportContextAccessor reportContextAccessor = new WebflowReportContextAccessor();
    private AuditContext auditContext;
    private String reportResultAttrName = "reportResult";
    private String reportLocaleAttrName = "reportLocale";

    public Event checkForParams(RequestContext context) {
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
}
