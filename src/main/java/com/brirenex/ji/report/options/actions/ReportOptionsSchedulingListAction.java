/*
 * Lists scheduled jobs either for one report options resource or for a report together with its
 * options. The choice depends on whether the flow carries a non-null options URI. init resolves
 * such a URI to the report it references and stores that under the report unit URI attribute. It
 * then rejects reports that the OLAP check flags by throwing JSNotImplementedException.
 * setSchedulingService only accepts a ReportOptionsSchedulingService, so the cast in
 * getOptionsSchedulingService holds for any service set through it. In options mode, both the job
 * list and the owner URI come from the options URI.
 */
package com.brirenex.ji.report.options.actions;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSNotImplementedException;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.api.metadata.olap.util.OlapReportCheckUtil;
import com.brirenex.jasperserver.war.action.ReportSchedulingListAction;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.report.options.engine.ReportOptionsSchedulingService;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.List;

import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ReportOptionsSchedulingListAction extends ReportSchedulingListAction {
	
	private ReportOptionsService optionsService;
	
	private String attributeReportOptionsURI;
	
    private OlapReportCheckUtil olapReportCheckUtil;

	public Event init(RequestContext context) {
		MutableAttributeMap flowScope = context.getFlowScope();		
		String optionsURI = flowScope.getString(getAttributeReportOptionsURI());
		if (optionsURI != null) {
			// The options' referenced report URI replaces the report unit URI attribute, so the
			// OLAP check below and the base class work on the real report.
			ReportOptions options = getOptionsService().loadReportOptions(JasperServerUtil.getExecutionContext(context), optionsURI);
			String reportURI = options.getReport().getReferenceURI();
			flowScope.put(getReportUnitURIAttrName(), reportURI);
		}
        if(olapReportCheckUtil.isOlapReportFrom421OrBelow((String)flowScope.get(getReportUnitURIAttrName()))){
            // The message key goes to request scope before the exception is thrown, so it is in
            // place for whatever handles the failure.
            context.getRequestScope().put("errorPopupMessage","error.notImplemented" );
            throw new JSNotImplementedException();
        }else{
		return success();        	
        }
	}
	
	protected boolean isReportOptions(RequestContext context) {
		return context.getFlowScope().contains(getAttributeReportOptionsURI()) 
				&& context.getFlowScope().get(getAttributeReportOptionsURI()) != null;
	}

	protected String getReportOptionsURI(RequestContext context) {
		// getRequiredString fails when the attribute is absent; callers use it only after
		// isReportOptions returns true.
		return context.getFlowScope().getRequiredString(getAttributeReportOptionsURI());
	}	
	
	/**
	 * In options mode only that options resource's jobs are listed; otherwise the report's jobs
	 * and those of its options are listed, keyed by the report unit URI in flow scope.
	 */
	protected List loadJobList(RequestContext context) {
		List jobs;
		if (isReportOptions(context)) {
			jobs = loadOptionsJobs(context);
		} else {
			String reportUnitURI = context.getFlowScope().getString(getReportUnitURIAttrName());
			jobs = getOptionsSchedulingService().getReportAndOptionsScheduledJobs(getExecutionContext(context), reportUnitURI);
		}
		return jobs;
	}
	
	protected String getOwnerURI(RequestContext context) {
		String owner;
		if (isReportOptions(context)) {
			// Jobs listed in options mode belong to the options resource, so its URI is the owner.
			owner = getReportOptionsURI(context);
		} else {
			owner = super.getOwnerURI(context);
		}
		return owner;
	}	
	
	protected List loadOptionsJobs(RequestContext context) {
		String optionsURI = getReportOptionsURI(context);
		return getOptionsSchedulingService().getOptionsScheduledJobs(JasperServerUtil.getExecutionContext(context), optionsURI);
	}

	public void setSchedulingService(ReportSchedulingService schedulingService) {
		// Rejects the wrong service type at injection time, so the cast in
		// getOptionsSchedulingService cannot fail later for a service set here.
		if (!(schedulingService instanceof ReportOptionsSchedulingService)) {
			throw new JSException("A com.brirenex.ji.report.options.engine.ReportOptionsSchedulingService implementation is required as scheduling service.");
		}
		super.setSchedulingService(schedulingService);
	}

	public ReportOptionsSchedulingService getOptionsSchedulingService() {
		return (ReportOptionsSchedulingService) getSchedulingService();
	}
	
	public ReportOptionsService getOptionsService() {
		return optionsService;
	}

	public void setOptionsService(ReportOptionsService optionsService) {
		this.optionsService = optionsService;
	}

	public String getAttributeReportOptionsURI() {
		return attributeReportOptionsURI;
	}

	public void setAttributeReportOptionsURI(String attributeReportOptionsURI) {
		this.attributeReportOptionsURI = attributeReportOptionsURI;
	}

    public void setOlapReportCheckUtil(OlapReportCheckUtil olapReportCheckUtil) {
        this.olapReportCheckUtil = olapReportCheckUtil;
    }
}
