/*
 * Stand-in for the accessor of the report viewer's report context that
 * com.brirenex.jasperserver.war.action.ViewReportAction.getReportContextAccessor() returns,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Keeps the WebflowReportContext of a flow in its flow scope.
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.webflow.execution.RequestContext;

public class WebflowReportContextAccessor {

    private String attributeName = "reportContext";

    public WebflowReportContext getContext(RequestContext context, boolean create) {
        WebflowReportContext reportContext = (WebflowReportContext) context.getFlowScope().get(attributeName);
        if (reportContext == null && create) {
            reportContext = new WebflowReportContext();
            context.getFlowScope().put(attributeName, reportContext);
        }
        return reportContext;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }
}
