/*
 * Stand-in for the host server's keeping of the report viewer's report contexts (com.brirenex.jasperserver), which
 * these parts plug into: the WebflowReportContext of a flow is kept in the user's session and the flow scope holds
 * its id only, so the flow stays serializable while the report library keeps its live objects in the context.
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.webflow.core.collection.SharedAttributeMap;
import org.springframework.webflow.execution.RequestContext;

public class SessionWebflowReportContextAccessor extends WebflowReportContextAccessor {

    private static final String SESSION_ATTRIBUTE_PREFIX = "reportContext.";

    private String idAttributeName = "reportContextId";

    public WebflowReportContext getContext(RequestContext context, boolean create) {
        SharedAttributeMap<Object> session = context.getExternalContext().getSessionMap();
        String id = (String) context.getFlowScope().get(idAttributeName);
        WebflowReportContext reportContext = id == null ? null : (WebflowReportContext) session.get(SESSION_ATTRIBUTE_PREFIX + id);
        if (reportContext == null && create) {
            reportContext = new WebflowReportContext();
            session.put(SESSION_ATTRIBUTE_PREFIX + reportContext.getId(), reportContext);
            context.getFlowScope().put(idAttributeName, reportContext.getId());
        }
        return reportContext;
    }

    public void setIdAttributeName(String idAttributeName) {
        this.idAttributeName = idAttributeName;
    }
}
