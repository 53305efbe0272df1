/*
 * Adapts the scheduling parameters step for jobs created from a report options resource, which is
 * marked by a non-null options URI in flow scope. In that mode checkForParameters validates the
 * request values and loads the options into flow scope. prepareParameterValues then formats the
 * parameters from the options' stored input values instead of the job's own. setParameterValues
 * leaves the job's parameters untouched, so request values are copied into the job only for a
 * plain report.
 */
package com.brirenex.ji.report.options.actions;

import com.brirenex.jasperserver.api.JSValidationException;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.war.action.ScheduleReportParametersAction;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.Map;

import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ScheduleReportOptionsParametersAction extends ScheduleReportParametersAction {
	private String attributeReportOptions;
	private String eventReportOptionsInvalid;
	private ReportOptionsService optionsService;

	protected boolean isReportOptions(RequestContext context) {
		// An attribute that is present but mapped to null does not count as options mode.
		return context.getFlowScope().contains(getAttributeReportOptionsURI())
				&& context.getFlowScope().get(getAttributeReportOptionsURI()) != null;
	}

	public Event setParameterValues(RequestContext context) {
		// In options mode the job's parameters are left untouched.
		if (isReportOptions(context)) return success();

		Map<String, Object> typedValues = getReportParameterValuesFromRequest(context);

		ReportJob reportJob = getReportJob(context);
		reportJob.getSource().setParameters(typedValues);

		return success();
	}

	public Event setInputValues(RequestContext context) {
		// Called only to parse and check the request values; the returned map is discarded.
		getReportParameterValuesFromRequest(context);
		return success();
	}
	
	public String getReportOptionUri(RequestContext context) {
		return (String)context.getFlowScope().get(getAttributeReportOptionsURI());
	}
	
	protected Map<String, String[]> prepareParameterValues(RequestContext context, Map<String, Object> parameters) {
		if (isReportOptions(context)) {
			ReportOptions reportOptions = (ReportOptions)context.getFlowScope().get(getAttributeReportOptions());
			// When the options object has not been loaded into flow scope, this falls back to the
			// base formatting.
			if (reportOptions != null)
			return formatReportParameterValues(getReportOptionUri(context), reportOptions.getInputValues());
		}
		return super.prepareParameterValues(context, parameters);
	}

	public Event checkForParameters(RequestContext context) {
		// The base check runs first. The request values are validated only when it succeeds in
		// options mode, and a JSValidationException becomes the configured invalid event before
		// any options are loaded. In options mode the options are then reloaded into flow scope
		// whatever event the base check returned.
		Event event = super.checkForParameters(context);
		if (event.getId().equals(getEventFactorySupport().getSuccessEventId()) && isReportOptions(context)) {
			try {
				getReportParameterValuesFromRequest(context);
			} catch (JSValidationException e) {
				return result(getEventReportOptionsInvalid());
			}
		}
		if (isReportOptions(context)) {
			String optionsURI = getReportOptionUri(context);
			if (optionsURI != null) {
				ReportOptions options = getOptionsService().loadReportOptions(JasperServerUtil.getExecutionContext(context), optionsURI);
				context.getFlowScope().put(getAttributeReportOptions(), options);
			}
		}		
		return event;
	}

	public String getAttributeReportOptions() {
		return attributeReportOptions;
	}
	
	public void setAttributeReportOptions(String attributeReportOptions) {
		this.attributeReportOptions = attributeReportOptions;
	}

	public String getEventReportOptionsInvalid() {
		return eventReportOptionsInvalid;
	}

	public void setEventReportOptionsInvalid(String eventReportOptionsInvalid) {
		this.eventReportOptionsInvalid = eventReportOptionsInvalid;
	}

	public ReportOptionsService getOptionsService() {
		return optionsService;
	}

	public void setOptionsService(ReportOptionsService optionsService) {
		this.optionsService = optionsService;
	}
}
