package com.brirenex.ji.adhoc.util;

import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.core.collection.ParameterMap;
import org.springframework.webflow.execution.RequestContext;

/**
 * Object to hold the definition of request parameters
 * used by the Query Builder flow.
 */
public class QueryBuilderParams {

    public static final String REALM = "realm";
    public static final String REPORT_TYPE = "reportType";
    public static final String EVENT_ID = "_eventId";
    public static final String QUERY_BUILDER = "startQueryBuilder";

    private final RequestContext context;

    public QueryBuilderParams(RequestContext context) {
        this.context = context;
    }

    public String getRealm() {
        return param(REALM);
    }

    public String getReportType() {
        return param(REPORT_TYPE);
    }

    public String getEventId() {
        return param(EVENT_ID);
    }

    /**
     * Only request parameters count here, so values inherited from flow scope do not make the
     * parameters provided.
     */
    public boolean isProvided() {
        return requestScope().contains(REALM)
                && requestScope().contains(REPORT_TYPE);
    }

    /**
     * The presence check means only an event id sent with this request matches, never one
     * inherited from flow scope.
     */
    public boolean isQueryBuilderRequested() {
        return requestScope().contains(EVENT_ID)
                && QUERY_BUILDER.equals(getEventId());
    }

    /**
     * isProvided runs first, so isEmpty is only called when both parameters came with this
     * request.
     */
    public boolean isNotEmpty() {
        return isProvided()
                && !getRealm().isEmpty()
                && !getReportType().isEmpty();
    }

    private MutableAttributeMap flowScope() {
        return context.getFlowScope();
    }

    private ParameterMap requestScope() {
        return context.getRequestParameters();
    }

    // try to get a value from the request scope and then inherit it from flow
    // else return the default (null based in implementation)
    private String param(String attr) {
        // The request parameter wins; the flow-scope value is used only when the parameter is
        // absent.
        return requestScope().get(attr, flowScope().getString(attr));
    }

}
