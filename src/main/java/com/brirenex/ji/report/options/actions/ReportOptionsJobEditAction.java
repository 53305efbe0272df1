/*
 * Extends the scheduling job editor so that a job can be owned by a ReportOptions instead of by a
 * report unit. createFormObject finds the options URI either in flow scope or, for an existing
 * job, because the job's source URI differs from the report unit URI. It then loads the options,
 * puts them in request scope and changes the flow's report unit URI to the options' parent report.
 * newJobOwnerURI makes new jobs owned by the options URI when one is recorded. setupForm refuses
 * new jobs for reports that olapReportCheckUtil flags.
 */
package com.brirenex.ji.report.options.actions;

import com.brirenex.jasperserver.api.JSNotImplementedException;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.metadata.olap.util.OlapReportCheckUtil;
import com.brirenex.jasperserver.war.action.ReportJobEditAction;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ReportOptionsJobEditAction extends ReportJobEditAction {

	private ReportOptionsService optionsService;
	private OlapReportCheckUtil olapReportCheckUtil;

	/**
	 * Configured name of the flow scope attribute that holds the options URI; isReportOptions,
	 * getReportOptionsURI and createFormObject all read it.
	 */
	private String attributeReportOptionsURI;

	/**
	 * Configured name of the request scope attribute that createFormObject fills with the loaded
	 * ReportOptions.
	 */
	private String attributeReportOptions;

	/* (non-Javadoc)
	 * @see com.brirenex.jasperserver.war.action.ReportJobEditAction#setupForm(org.springframework.webflow.execution.RequestContext)
	 */
	public Event setupForm(RequestContext context) throws Exception {
		Event result = super.setupForm(context);

		String uri = (String) context.getFlowScope().get(getReportUnitURIAttrName());

		Boolean isNewMode = (Boolean) context.getFlowScope()
		        .get(getIsNewModeAttrName());

		// Only new jobs are checked; the message key goes into request scope before the throw, so
		// it is there when the exception propagates.
		if (isNewMode && olapReportCheckUtil.isOlapReportFrom421OrBelow(uri)) {
			context.getRequestScope().put("errorPopupMessage", "error.notImplemented");
			throw new JSNotImplementedException();
		}
		return result;
	}

	protected String newJobOwnerURI(RequestContext context) {
		String result;
		// When an options URI is recorded, the new job is owned by the options instead of the
		// report the parent class would choose.
		if (isReportOptions(context)) {
			result = getReportOptionsURI(context);
		} else {
			result = super.newJobOwnerURI(context);
		}
		return result;
	}

	protected boolean isReportOptions(RequestContext context) {
		// Both checks must pass: a key that is stored with a null value counts as having no
		// options.
		return context.getFlowScope().contains(getAttributeReportOptionsURI())
		        && context.getFlowScope().get(getAttributeReportOptionsURI()) != null;
	}

	protected String getReportOptionsURI(RequestContext context) {
		return context.getFlowScope().getRequiredString(getAttributeReportOptionsURI());
	}

	protected Object createFormObject(RequestContext context) {
		ReportJob job = (ReportJob) super.createFormObject(context);
		MutableAttributeMap flowScope = context.getFlowScope();
		// getString returns null when the attribute is absent, which here means no options are
		// known yet.
		String optionsURI = flowScope.getString(getAttributeReportOptionsURI());
		if (optionsURI == null) {
			// an existing job may be owned by report options rather than the report unit
			if (!isNewMode(context)) {
				String reportUnitURI = context.getFlowScope().getString(
				        getReportUnitURIAttrName());
				String jobOwnerURI = job.getSource().getReportUnitURI();
				// Example: report unit URI /r/sales and job source /r/sales_opts differ, so the
				// job belongs to options /r/sales_opts; equal URIs mean the report owns the job.
				if (!jobOwnerURI.equals(reportUnitURI)) {
					// we've got job for report options
					optionsURI = jobOwnerURI;
					// Recording it in flow scope lets later calls in the same flow, such as
					// isReportOptions, see the options.
					flowScope.put(getAttributeReportOptionsURI(), optionsURI);
				}
			}
		}

		if (optionsURI != null) {
			ReportOptions options = getOptionsService().loadReportOptions(
			        StaticExecutionContextProvider.getExecutionContext(), optionsURI);
			String reportURI = options.getReport().getReferenceURI();
			// The options are kept only for this request, while the flow's report unit URI is
			// replaced by the options' parent report for the rest of the flow.
			context.getRequestScope().put(getAttributeReportOptions(), options);
			flowScope.put(getReportUnitURIAttrName(), reportURI);
		}
		return job;
	}

	public String getAttributeReportOptionsURI() {
		return attributeReportOptionsURI;
	}

	public void setAttributeReportOptionsURI(String attributeReportOptionsURI) {
		this.attributeReportOptionsURI = attributeReportOptionsURI;
	}

	public ReportOptionsService getOptionsService() {
		return optionsService;
	}

	public void setOptionsService(ReportOptionsService optionsService) {
		this.optionsService = optionsService;
	}

	public String getAttributeReportOptions() {
		return attributeReportOptions;
	}

	public void setAttributeReportOptions(String attributeReportOptions) {
		this.attributeReportOptions = attributeReportOptions;
	}

	public void setOlapReportCheckUtil(OlapReportCheckUtil olapReportCheckUtil) {
		this.olapReportCheckUtil = olapReportCheckUtil;
	}

}
