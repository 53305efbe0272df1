/*
 * Extends the report viewer flow so that a report can be opened through a saved report options
 * resource, and so that the report being viewed can be saved in place, saved as a copy, or have
 * its data snapshot saved. checkForParams finds the options URI, first in the request and then in
 * flow scope. It loads the options into request scope and points the flow's report unit URI at the
 * report they reference before the base class runs. initialValueProvider then layers the options'
 * stored input values onto the default values. The save actions wait for the current execution to
 * finish, delegate to the save services, and keep the report unit object in flow scope in step
 * with the repository.
 */
package com.brirenex.ji.report.options.actions;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.DataSnapshotService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CopyDestinationExistsException;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CopyDestinationNotReportException;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.jive.pro.ReportSaveService;
import com.brirenex.jasperserver.jive.pro.ReportSaveService.ReportUpdateResult;
import com.brirenex.jasperserver.war.action.ReportParametersAction;
import com.brirenex.jasperserver.war.action.ViewReportAction;
import com.brirenex.jasperserver.war.action.WebflowReportContext;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.repo.JasperDesignCache;
import net.sf.jasperreports.repo.JasperDesignReportResource;
import net.sf.jasperreports.web.commands.CommandStack;

import org.springframework.security.AccessDeniedException;
import org.springframework.webflow.core.collection.ParameterMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ReportOptionsViewAction extends ViewReportAction {
    /**
     * Status values written into the response map; the third status,
     * REPORT_SAVED_CONFIRM_OVERWRITE, is only produced by saveReportAs.
     */
    public static final String REPORT_SAVED_SUCCESS = "success";
    public static final String REPORT_SAVED_FAILURE = "failure";
    /**
     * Message keys are stored in the response map as keys, not as resolved text.
     */
    public static final String JASPER_REPORT_VIEW_REPORT_SAVED_UI_MSG = "jasper.report.view.report.saved";
    public static final String JASPER_REPORT_VIEW_REPORT_SAVE_FAILED_UI_MSG = "jasper.report.view.report.save.failed";
    public static final String JASPER_REPORT_VIEW_REPORT_SAVE_ACCESS_DENIED_UI_MSG = "jasper.report.view.report.save.access.denied";
    public static final String JASPER_REPORT_VIEW_REPORT_SAVE_UNCHANGED_UI_MSG = "jasper.report.view.report.save.unchanged";
    public static final String JASPER_REPORT_VIEW_REPORT_SAVE_CONFIRM_OVERWRITE_UI_MSG = "jasper.report.view.report.save.confirm.overwrite";
    public static final String JASPER_REPORT_VIEW_REPORT_SAVE_DESTINATION_NOT_REPORT = "jasper.report.view.report.save.destination.not.report";
    /**
     * Keys of the map that the save actions put in request scope under JSON_RESPONSE;
     * JSON_COPY_URI is only filled by saveReportAs.
     */
    public static final String JSON_STATUS = "status";
    public static final String JSON_MSG = "msg";
    public static final String JSON_RESPONSE = "response";
    public static final String JSON_COPY_URI = "copyURI";
    public static final String REPORT_SAVED_CONFIRM_OVERWRITE = "confirmOverwrite";

    private ReportOptionsService optionsService;
    private DataSnapshotService dataSnapshotService;
    private ReportSaveService reportSaveService;
    /**
     * Configured names: the request parameter that carries an options URI, the request-scope
     * attribute that holds the loaded ReportOptions, and the flow-scope attribute that keeps the
     * options URI across the requests of one flow.
     */
    private String parameterRunOptionsURI;
    private String attributeRunOptions;
    private String attributeRunOptionsURI;

    /**
     * Maps an options URI to the URI of the report it references, or returns null when the URI is
     * null or no options are loaded for it; the lookup passes a null execution context.
     */
    public String getReportUnitURI(String reportOptionsURI) {
        if (reportOptionsURI != null) {
            ReportOptions options = getOptionsService().loadReportOptions(null, reportOptionsURI);
            if (options != null) {
                return options.getReport().getReferenceURI();
            }
        }
        return null;
    }

    public Event checkForParams(RequestContext context) {
        createInputControlsAuditEvent();
        // A URI passed in the request wins over the one already in flow scope and replaces it
        // there, so later requests in the same flow without the parameter still resolve the same
        // options.
        String optionsURI = (String) context.getRequestParameters().get(getParameterRunOptionsURI());
        if (optionsURI == null) {
            optionsURI = context.getFlowScope().getString(getAttributeRunOptionsURI());
        } else {
            context.getFlowScope().put(getAttributeRunOptionsURI(), optionsURI);
        }
        if (optionsURI != null) {
            // The options go to request scope, which lasts only for this request, and the flow's
            // report unit URI is overwritten with the referenced report so the base class resolves
            // and runs that report.
            ReportOptions options = getOptionsService().loadReportOptions(JasperServerUtil.getExecutionContext(context), optionsURI);
            context.getRequestScope().put(getAttributeRunOptions(), options);
            String reportURI = options.getReport().getReferenceURI();
            context.getFlowScope().put(getReportUnitAttrName(), reportURI);
        }

        // Runs after the override, so the audit event records the underlying report's URI rather
        // than the options URI.
        setResourceUriToInputControlsAuditEvent((String) context.getFlowScope().get(getReportUnitAttrName()));

        return super.checkForParams(context);
    }

    protected boolean isRunningReportOptions(RequestContext context) {
        // Options count as running only when checkForParams loaded them into request scope during
        // the current request.
        return context.getRequestScope().contains(getAttributeRunOptions());
    }

    protected ReportOptions getRunningReportOptions(RequestContext context) {
        // getRequired fails when the attribute is absent, so call this only after
        // isRunningReportOptions returns true.
        return (ReportOptions) context.getRequestScope().getRequired(getAttributeRunOptions(), ReportOptions.class);
    }

    protected ReportParametersAction.InputValueProvider initialValueProvider(RequestContext context) {
        ReportParametersAction.InputValueProvider valueProvider = super.initialValueProvider(context);
        if (isRunningReportOptions(context)) {
            ReportOptions options = getRunningReportOptions(context);
            Map values = options.getInputValues();
            // The options' saved input values are wrapped around the base provider, which is
            // passed as the second argument, so those saved values are consulted when running
            // through report options.
            valueProvider = new ReportParametersAction.MapValueProvider(values, valueProvider);
        }
        return valueProvider;
    }

    /**
     * Returns the error event only when no report context exists; otherwise it always returns
     * success. When the snapshot service reports that the report unit itself changed, the
     * flow-scope copy is reloaded so later steps see the stored version.
     */
    public Event saveReportDataSnapshot(RequestContext context) throws IOException {
        ReportUnit reportUnit = (ReportUnit) context.getFlowScope().get(getReportUnitObjectAttrName(), ReportUnit.class);
        WebflowReportContext reportContext = WebflowReportContext.getInstance(context, false);
        if (reportContext == null) {
            return error();
        }
        // Must happen before saving so the snapshot is taken from the final result, not from a
        // partial one.
        ensureCurrentExecutionIsFinal(context);
        if (log.isDebugEnabled()) log.debug("Saving data snapshot for " + reportUnit.getURIString());
        ExecutionContext eContext = JasperServerUtil.getExecutionContext(context);
        boolean updatedReport = getDataSnapshotService().saveAutoReportDataSnapshot(
                eContext, reportContext, reportUnit);
        if (updatedReport) {
            reloadReportUnit(context, eContext, reportUnit);
        }
        return success();
    }

    /**
     * Saves the viewed report in place. Apart from the missing report context case, every outcome,
     * including exceptions, is reported through the response map in request scope with a success
     * event. NO_CHANGES becomes a failure status with the unchanged message, and any other result
     * counts as saved.
     */
    public Event saveReport(RequestContext context) throws IOException {
        Map<String, String> response = new HashMap<String, String>();
        try {
            ReportUnit reportUnit = (ReportUnit) context.getFlowScope().get(getReportUnitObjectAttrName(), ReportUnit.class);
            WebflowReportContext reportContext = WebflowReportContext.getInstance(context, false);
            if (reportContext == null) {
                return error();
            }
            ensureCurrentExecutionIsFinal(context);
            ExecutionContext eContext = JasperServerUtil.getExecutionContext(context);
            ReportUpdateResult result = saveReport(context, eContext, reportUnit, reportContext);
            if (result == ReportUpdateResult.NO_CHANGES) {
                response.put(JSON_STATUS, REPORT_SAVED_FAILURE);
                response.put(JSON_MSG, JASPER_REPORT_VIEW_REPORT_SAVE_UNCHANGED_UI_MSG);
            } else {
                response.put(JSON_STATUS, REPORT_SAVED_SUCCESS);
                response.put(JSON_MSG, JASPER_REPORT_VIEW_REPORT_SAVED_UI_MSG);
            }
        } catch (AccessDeniedException ade) {
            response.put(JSON_STATUS, REPORT_SAVED_FAILURE);
            response.put(JSON_MSG, JASPER_REPORT_VIEW_REPORT_SAVE_ACCESS_DENIED_UI_MSG);
            HttpServletRequest nativeRequest = (HttpServletRequest) context.getExternalContext().getNativeRequest();
            String requestStr = nativeRequest.getRequestURI() + "?" + nativeRequest.getQueryString();
            log.warn("Access ERROR while saving a report (uri: " + requestStr + "): " + ade.getMessage());
        } catch (Exception e) {
            HttpServletRequest nativeRequest = (HttpServletRequest) context.getExternalContext().getNativeRequest();
            String requestStr = nativeRequest.getRequestURI() + "?" + nativeRequest.getQueryString();
            log.error("ERROR while saving a report (uri: " + requestStr + ")", e);
            response.put(JSON_STATUS, REPORT_SAVED_FAILURE);
            response.put(JSON_MSG, JASPER_REPORT_VIEW_REPORT_SAVE_FAILED_UI_MSG);
        }
        context.getRequestScope().put(JSON_RESPONSE, response);
        return success();
    }

    /**
     * Fetches the current result's JasperPrint and discards it, so the save steps after this call
     * work on the final result, as the debug message says; does nothing when there is no current
     * result.
     */
    protected void ensureCurrentExecutionIsFinal(RequestContext context) {
        ReportUnitResult result = getCurrentReportResult(context);
        if (result != null) {
            if (log.isDebugEnabled()) log.debug("waiting for final report result " + result.getRequestId());
            result.getJasperPrint();
        }
    }

    /**
     * Only REPORT_UPDATED triggers a reload; NO_CHANGES and any other result leave the flow-scope
     * report unit as it was.
     */
    protected ReportUpdateResult saveReport(RequestContext context, ExecutionContext eContext,
			ReportUnit reportUnit, WebflowReportContext reportContext) {
		ReportUpdateResult result = getReportSaveService().saveReport(eContext,
                reportContext, reportUnit);
        if (result == ReportUpdateResult.REPORT_UPDATED) {
            reloadReportUnit(context, eContext, reportUnit);
        }
		return result;
	}

	protected void reloadReportUnit(RequestContext context,
			ExecutionContext eContext, ReportUnit reportUnit) {
		// Reassigning the parameter changes only the local variable; callers see the fresh unit
		// only through the flow-scope attribute set next.
		reportUnit = (ReportUnit) getRepository().getResource(eContext, reportUnit.getPath(), ReportUnit.class);
        context.getFlowScope().put(getReportUnitObjectAttrName(), reportUnit);
	}

	/**
	 * Saves in place when the requested folder and name match the current report's parent folder
	 * and label; otherwise it saves a copy and switches the flow to the copy. For example, folder
	 * "/reports" with name "Sales" for a unit labelled "Sales" in "/reports" saves in place. Every
	 * path except a missing report context ends in a response map holding status, copyURI and msg.
	 */
	public Event saveReportAs(RequestContext context) throws IOException {
		String status = REPORT_SAVED_SUCCESS;
		String copyURI = null;
		String msg = JASPER_REPORT_VIEW_REPORT_SAVED_UI_MSG;
		try {
			ReportUnit reportUnit = (ReportUnit) context.getFlowScope().get(getReportUnitObjectAttrName(), ReportUnit.class);
            WebflowReportContext reportContext = WebflowReportContext.getInstance(context, false);
            if (reportContext == null) {
                return error();
            }
            ensureCurrentExecutionIsFinal(context);
            ParameterMap params = context.getRequestParameters();
			String folder = (String) params.get("folder");
			String label = (String) params.get("name");
			String description = (String) params.get("description");
			// parseBoolean yields false for a missing parameter or any value other than "true" in
			// any letter case.
			boolean overwrite = Boolean
					.parseBoolean((String) params.get("overwrite"));
			ExecutionContext eContext = JasperServerUtil
					.getExecutionContext(context);
            // The "name" parameter is compared with the unit's label, not its resource name.
            if (folder.equals(reportUnit.getParentFolder()) && label.equals(reportUnit.getLabel())) {
                ReportUpdateResult result = saveReport(context, eContext, reportUnit, reportContext);
                status = result == ReportUpdateResult.NO_CHANGES ? REPORT_SAVED_FAILURE : REPORT_SAVED_SUCCESS;
                msg = result == ReportUpdateResult.NO_CHANGES ?
                        JASPER_REPORT_VIEW_REPORT_SAVE_UNCHANGED_UI_MSG :
                        JASPER_REPORT_VIEW_REPORT_SAVED_UI_MSG;
                // For an in-place save the reported copy URI is the report's own URI.
                copyURI = reportUnit.getURIString();
			} else {
			    copyURI = getReportSaveService().saveReportAs(eContext, reportContext,
	                    reportUnit, folder, label, description, overwrite);
				// Both the URI and the object attributes now point at the copy, so later steps of
				// the flow view and save the copy, not the original.
				context.getFlowScope().put(getReportUnitAttrName(), copyURI);
				Resource reportUnitCopy = getRepository().getResource(eContext, copyURI, ReportUnit.class);
				context.getFlowScope().put(getReportUnitObjectAttrName(), reportUnitCopy);

				// Moves the cached design from the original URI to the copy's URI, so the design
				// held in this report context stays with the copy; the original's entry is
				// removed.
				JasperDesignCache designCache = JasperDesignCache.getExistingInstance(reportContext);
				if (designCache != null) {
					JasperDesignReportResource mainReportResource = designCache.remove(reportUnit.getURIString());
					if (mainReportResource != null) {
						designCache.set(copyURI, mainReportResource);
					}
				}
				CommandStack commandStack = (CommandStack) reportContext.getParameterValue(
						"net.sf.jasperreports.command.stack");
				// The report context's command stack is cleared once the flow has switched to the
				// copy.
				if (commandStack != null) commandStack.clear();
			}
		} catch (CopyDestinationExistsException e) {
			// The destination exists and was not overwritten; the existing URI is returned with
			// the confirmOverwrite status so the request can be repeated with overwrite set to
			// true.
			status = REPORT_SAVED_CONFIRM_OVERWRITE;
			msg = JASPER_REPORT_VIEW_REPORT_SAVE_CONFIRM_OVERWRITE_UI_MSG;
			copyURI = e.getCopyURI();
		} catch (CopyDestinationNotReportException e) {
			// The destination exists but is not a report, so it is reported as a failure along
			// with the clashing URI.
			status = REPORT_SAVED_FAILURE;
			msg = JASPER_REPORT_VIEW_REPORT_SAVE_DESTINATION_NOT_REPORT;
			copyURI = e.getCopyURI();
		} catch (AccessDeniedException ade) {
			status = REPORT_SAVED_FAILURE;
			msg = JASPER_REPORT_VIEW_REPORT_SAVE_ACCESS_DENIED_UI_MSG;
			HttpServletRequest nativeRequest = (HttpServletRequest) context.getExternalContext().getNativeRequest();
			String requestStr = nativeRequest.getRequestURI() + "?" + nativeRequest.getQueryString();
			log.warn("Access ERROR saving the report as a copy in another directory (uri: " + requestStr + "): " + ade.getMessage());
		} catch (Exception e) {
			status = REPORT_SAVED_FAILURE;
			msg = JASPER_REPORT_VIEW_REPORT_SAVE_FAILED_UI_MSG;
			HttpServletRequest nativeRequest = (HttpServletRequest) context.getExternalContext().getNativeRequest();
			String requestStr = nativeRequest.getRequestURI() + "?" + nativeRequest.getQueryString();
			log.error("Error saving the report as a copy in another directory (uri: " + requestStr + ")", e);
		}

		// Built after the try block so failures produce the same three keys; copyURI stays null
		// when a generic failure occurs before it was set.
		Map<String,String> response = new HashMap<String, String>();
		response.put(JSON_STATUS, status);
		response.put(JSON_COPY_URI, copyURI);
		response.put(JSON_MSG, msg);

		context.getRequestScope().put(JSON_RESPONSE, response);
		return success();
	}

	/**
	 * Plain accessors for the injected services and the configured attribute and parameter names.
	 */
	public ReportOptionsService getOptionsService() {
        return optionsService;
    }

    public void setOptionsService(ReportOptionsService optionsService) {
        this.optionsService = optionsService;
    }

    public String getParameterRunOptionsURI() {
        return parameterRunOptionsURI;
    }

    public void setParameterRunOptionsURI(String parameterRunOptionsURI) {
        this.parameterRunOptionsURI = parameterRunOptionsURI;
    }

    public String getAttributeRunOptions() {
        return attributeRunOptions;
    }

    public void setAttributeRunOptions(String attributeRunOptionsURI) {
        this.attributeRunOptions = attributeRunOptionsURI;
    }

    public String getAttributeRunOptionsURI() {
        return attributeRunOptionsURI;
    }

    public void setAttributeRunOptionsURI(String attributeRunOptionsURI) {
        this.attributeRunOptionsURI = attributeRunOptionsURI;
    }

	public ReportSaveService getReportSaveService() {
		return reportSaveService;
	}

	public void setReportSaveService(ReportSaveService reportSaveService) {
		this.reportSaveService = reportSaveService;
	}

	public DataSnapshotService getDataSnapshotService() {
		return dataSnapshotService;
	}

	public void setDataSnapshotService(DataSnapshotService dataSnapshotService) {
		this.dataSnapshotService = dataSnapshotService;
	}

}
