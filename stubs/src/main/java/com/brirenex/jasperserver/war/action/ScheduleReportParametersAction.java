/*
 * Stand-in for com.brirenex.jasperserver.war.action.ScheduleReportParametersAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Input control values of the report job edited in the scheduling flow.
 */
package com.brirenex.jasperserver.war.action;

import java.util.HashMap;
import java.util.Map;

import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;

public class ScheduleReportParametersAction extends ReportParametersAction {

    private String jobFormObjectName = "job";

    protected ReportJob getReportJob(RequestContext context) {
        return (ReportJob) context.getFlowScope().get(jobFormObjectName);
    }

    public Event checkForParameters(RequestContext context) {
        return success();
    }

    /**
     * The job's report parameter values as the parameters page shows them, in flow scope as "parameterValues".
     */
    public Event setupParameterValues(RequestContext context) {
        ReportJob job = getReportJob(context);
        Map values = job == null || job.getSource() == null ? null : job.getSource().getParametersMap();
        context.getFlowScope().put("parameterValues",
                prepareParameterValues(context, values == null ? new HashMap<String, Object>() : values));
        return success();
    }

    protected Map<String, String[]> prepareParameterValues(RequestContext context, Map<String, Object> parameters) {
        return formatReportParameterValues(getReportURI(context), parameters);
    }

    public void setJobFormObjectName(String jobFormObjectName) {
        this.jobFormObjectName = jobFormObjectName;
    }
}
