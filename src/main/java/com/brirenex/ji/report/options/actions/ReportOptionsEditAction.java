/*
 * Edits a saved set of report input values (a ReportOptions) inside a Spring Web Flow form. The
 * form object is loaded by URI from the options service. After setup, the parent report's URI and
 * rendering view go into flow scope. Input controls start from the saved values, with the parent's
 * provider as default. Binding sets only the three whitelisted fields, then reads parameter values
 * from the request into the options, and save persists them.
 */
package com.brirenex.ji.report.options.actions;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.JSValidationException;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.war.action.ReportParametersAction;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsAlreadyExists;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.Map;

import org.springframework.validation.DataBinder;
import org.springframework.validation.Errors;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ReportOptionsEditAction extends ReportParametersAction {
	/**
	 * Binding may set only these three properties; input values are copied into the options
	 * separately by bindAndValidate.
	 */
	protected static final String[] ALLOWED_PROPERTIES = new String[] {"label", "description", "optionsName"};
	
	private ReportOptionsService optionsService;

	protected void initBinder(RequestContext context, DataBinder binder) {
		binder.setAllowedFields(ALLOWED_PROPERTIES);
	}

	protected Object createFormObject(RequestContext context) {
		// getRequiredString fails when the attribute is absent, so the flow must put the options
		// URI in flow scope before the form object is created.
		String optionsURI = context.getFlowScope().getRequiredString(getAttributeReportOptionsURI());
		return getOptionsService().loadReportOptions(
		        StaticExecutionContextProvider.getExecutionContext(), optionsURI);
	}

	@Override
	public Event setupForm(RequestContext context) throws Exception {
		Event result = super.setupForm(context);
		if (isSuccess(result)) {
			// The cast to ReportUnit requires that the options reference a report unit; any other
			// resource type throws ClassCastException.
			String reportURI = getReportOptions(context).getReport().getReferenceURI();
			Resource res = getRepository().getResource(
			        StaticExecutionContextProvider.getExecutionContext(), reportURI);
			ReportUnit parentReport = (ReportUnit) res;
			context.getFlowScope().put(getReportUnitAttrName(), reportURI);
			context.getFlowScope().put(getControlsDisplayFormAttrName(),
			        parentReport.getInputControlRenderingView());
		}
		return result;
	}

	protected boolean isSuccess(Event event) {
		// Any event whose id differs from the factory's success id, such as an error, counts as
		// failure, so the extra steps are skipped.
		return event.getId().equals(getEventFactorySupport().getSuccessEventId());
	}

	protected ReportOptions getReportOptions(RequestContext context) {
		try {
			// getFormObject declares a checked Exception, so it is wrapped unchecked to let
			// methods without a throws clause call this.
			return (ReportOptions) getFormObject(context);
		} catch (Exception ex) {
			throw new JSExceptionWrapper(ex);
		}
	}

	@SuppressWarnings("unchecked")
    @Override
	protected InputValueProvider initialValueProvider(RequestContext context) {
		// The saved map is wrapped together with the parent's provider, which serves as the
		// default.
		Map inputValues = getReportOptions(context).getInputValues();
		InputValueProvider defaultProvider = super.initialValueProvider(context);
		return new MapValueProvider(inputValues, defaultProvider);
	}

	@Override
	public Event bindAndValidate(RequestContext context) throws Exception {
		Event result = super.bindAndValidate(context);
		if (isSuccess(result)) {
			Map<String, Object> inputValues;
			try {
				inputValues = getReportParameterValuesFromRequest(context);
			} catch (JSValidationException ex) {
				// A validation failure while reading parameters turns the step into an error and
				// leaves the previously stored values in place.
				return error();
			}
			// The whole map is replaced, not merged into the old values.
			getReportOptions(context).setInputValues(inputValues);
		}
		return result;
	}

	public Event save(RequestContext context) throws Exception {
		ReportOptions options = getReportOptions(context);
		try {
			getOptionsService().saveOptions(
			        StaticExecutionContextProvider.getExecutionContext(), options);
		} catch (ReportOptionsAlreadyExists e) {
			Errors errors = getFormErrors(context);
			// A duplicate name is reported against the label field with a message code, and an
			// error event is returned instead of success.
			errors.rejectValue("label", "report.options.error.already.exists");
			return error();
		}
		return success();
	}

	public ReportOptionsService getOptionsService() {
		return optionsService;
	}

	public void setOptionsService(ReportOptionsService optionsService) {
		this.optionsService = optionsService;
	}

}
