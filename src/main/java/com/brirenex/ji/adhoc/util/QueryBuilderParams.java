/*
 * Reads the realm, report type and event id for starting the query builder from a Spring Web Flow
 * request, taking each value from the request parameters and falling back to the flow scope
 * attribute of the same name. The boolean checks look only at request parameters for presence, so
 * a value kept only in flow scope never makes them true.
 */
package com.brirenex.ji.adhoc.util;

import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.core.collection.ParameterMap;
import org.springframework.webflow.execution.RequestContext;

public class QueryBuilderParams {
    public static final String REALM = "realm";
    public static final String REPORT_TYPE = "reportType";
    public static final String EVENT_ID = "_eventId";
    public static final String QUERY_BUILDER = "startQueryBuilder";
    public static final String SELECT_ALL = "selectAll";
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
     * Both keys must be request parameters; values stored only in flow scope do not count here,
     * even though the getters would return them.
     */
    public boolean isProvided() {
        return requestScope().contains(REALM) && requestScope().contains(REPORT_TYPE);
    }

    public boolean isQueryBuilderRequested() {
        return requestScope().contains(EVENT_ID) && QUERY_BUILDER.equals(getEventId());
    }

    public boolean isSelectAllRequested() {
        return requestScope().contains(EVENT_ID) && SELECT_ALL.equals(getEventId());
    }

    public boolean isNotEmpty() {
        return isProvided() && !getRealm().isEmpty() && !getReportType().isEmpty();
    }

    private MutableAttributeMap flowScope() {
        return context.getFlowScope();
    }

    private ParameterMap requestScope() {
        return context.getRequestParameters();
    }

    private String param(String attr) {
        return requestScope().get(attr, flowScope().getString(attr));
    }
}
