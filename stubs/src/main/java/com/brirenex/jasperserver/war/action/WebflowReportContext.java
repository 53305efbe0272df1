/*
 * Stand-in for com.brirenex.jasperserver.war.action.WebflowReportContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The report context of one report viewer flow: the parameters handed to the report library.
 */
package com.brirenex.jasperserver.war.action;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.ReportContext;

public class WebflowReportContext implements ReportContext, Serializable {

    private final String id = UUID.randomUUID().toString();
    private final Map<String, Object> parameters = new ConcurrentHashMap<String, Object>();

    public String getId() {
        return id;
    }

    public Object getParameterValue(String parameterName) {
        return parameters.get(parameterName);
    }

    public void setParameterValue(String parameterName, Object value) {
        if (value == null) {
            parameters.remove(parameterName);
        } else {
            parameters.put(parameterName, value);
        }
    }

    public boolean containsParameter(String parameterName) {
        return parameters.containsKey(parameterName);
    }

    public Map<String, Object> getParameterValues() {
        return parameters;
    }

    public Object removeParameterValue(String parameterName) {
        return parameters.remove(parameterName);
    }

    public void clearParameterValues() {
        parameters.clear();
    }
}
