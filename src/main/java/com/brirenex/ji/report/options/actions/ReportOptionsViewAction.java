/*
 * Web flow action that lets a report be run from saved report options and saved from the viewer in
 * three ways. checkForParams takes an options URI from a request parameter or from flow scope,
 * loads the options into request scope and points the flow's report unit URI at the report they
 * reference before delegating to the inherited check; initialValueProvider then puts the saved
 * input values in front of the inherited provider. saveReportDataSnapshot, saveReport and
 * saveReportAs each read the report unit from flow scope, wait for the current run to finish,
 * apply any input control reordering sent with the request and then call a service. saveReport and
 * saveReportAs return the outcome as a status and message map stored in request scope.
 */
package com.brirenex.ji.report.options.actions;

import com.brirenex.jasperserver.api.SessionAttribMissingException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.DataSnapshotService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CopyDestinationExistsException;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CopyDestinationNotReportException;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.jive.pro.ReportSaveService;
import com.brirenex.jasperserver.jive.pro.ReportSaveService.ReportUpdateResult;
import com.brirenex.jasperserver.war.action.ReportParametersAction.InputValueProvider;
import com.brirenex.jasperserver.war.action.ReportParametersAction.MapValueProvider;
import com.brirenex.jasperserver.war.action.ViewReportAction;
import com.brirenex.jasperserver.war.action.WebflowReportContext;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.repo.JasperDesignCache;
import net.sf.jasperreports.repo.JasperDesignReportResource;
import net.sf.jasperreports.web.commands.CommandStack;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ReportOptionsViewAction extends ViewReportAction {
    /**
     * Values written under JSON_STATUS. saveReportAs can also write
     * REPORT_SAVED_CONFIRM_OVERWRITE.
     */
    public final static String REPORT_SAVED_SUCCESS = "success";
    public final static String REPORT_SAVED_FAILURE = "failure";

    /**
     * Message keys written under JSON_MSG. The cluster key is chosen when a
     * SessionAttribMissingException is either the caught exception or its root cause.
     */
    public final static String JASPER_REPORT_VIEW_REPORT_SAVED_UI_MSG = "jasper.report.view.report.saved";
    public final static String JASPER_REPORT_VIEW_REPORT_SAVE_FAILED_UI_MSG = "jasper.report.view.report.save.failed";
    public final static String JASPER_REPORT_VIEW_REPORT_CLUSTER_FAILED_UI_MSG = "cluster.exception.session.attribute.missing.popup";
    public final static String JASPER_REPORT_VIEW_REPORT_SAVE_ACCESS_DENIED_UI_MSG = "jasper.report.view.report.save.access.denied";
    public final static String JASPER_REPORT_VIEW_REPORT_SAVE_UNCHANGED_UI_MSG = "jasper.report.view.report.save.unchanged";
    public final static String JASPER_REPORT_VIEW_REPORT_SAVE_CONFIRM_OVERWRITE_UI_MSG = "jasper.report.view.report.save.confirm.overwrite";
    public final static String JASPER_REPORT_VIEW_REPORT_SAVE_DESTINATION_NOT_REPORT = "jasper.report.view.report.save.destination.not.report";

    /**
     * Keys of the response map. JSON_RESPONSE is also the request-scope attribute that holds the
     * map, and JSON_COPY_URI is set only by saveReportAs.
     */
    public static final String JSON_STATUS = "status";
    public final static String JSON_MSG = "msg";
    public final static String JSON_RESPONSE = "response";
    public final static String JSON_COPY_URI = "copyURI";

    public static final String REPORT_SAVED_CONFIRM_OVERWRITE = "confirmOverwrite";

    /**
     * Request parameter holding input control names separated by semicolons, in the order they
     * should take.
     */
    public final static String REPORT_ORDER_OF_INPUT_CONTROLS = "inputControlOrder";

    /**
     * Returns null when the URI is null or no options are found there; otherwise returns the URI
     * of the report the options reference. The options are loaded with a null execution context.
     */
    public String getReportUnitURI(String reportOptionsURI) {
        if (reportOptionsURI != null) {
            ReportOptions reportOptions = getOptionsService().loadReportOptions(null, reportOptionsURI);
            if (reportOptions != null) {
                return reportOptions.getReport().getReferenceURI();
            }
        }
        return null;
    }

    @Override
    public Event checkForParams(RequestContext context) {
        createInputControlsAuditEvent();

        // A URI in the request parameter takes priority and is stored in flow scope, so later
        // requests in the same flow that omit the parameter still resolve the same options.
        String optionsURI = context.getRequestParameters().get(getParameterRunOptionsURI());
        if (optionsURI == null) {
            optionsURI = context.getFlowScope().getString(getAttributeRunOptionsURI());
        } else {
            context.getFlowScope().put(getAttributeRunOptionsURI(), optionsURI);
        }

        if (optionsURI != null) {
            // The options are loaded again on every call and kept only in request scope, so only
            // the current request sees them.
            ReportOptions options = getOptionsService().loadReportOptions(StaticExecutionContextProvider.getExecutionContext(), optionsURI);
            context.getRequestScope().put(getAttributeRunOptions(), options);

            String reportURI = options.getReport().getReferenceURI();
            context.getFlowScope().put(getReportUnitAttrName(), reportURI);
        }
        // This runs after the options branch, so the audit event records the options' report when
        // there is one, or else whatever report URI the flow already held.
        setResourceUriToInputControlsAuditEvent((String) context.getFlowScope().get(getReportUnitAttrName()));

        // call super method
        return super.checkForParams(context);
    }

    /**
     * True only when checkForParams loaded options earlier in this same request, because they live
     * in request scope.
     */
    protected boolean isRunningReportOptions(RequestContext context) {
        return context.getRequestScope().contains(getAttributeRunOptions());
    }

    /**
     * getRequired fails when the attribute is absent, so call this only after
     * isRunningReportOptions returns true.
     */
    protected ReportOptions getRunningReportOptions(RequestContext context) {
        return context.getRequestScope().getRequired(getAttributeRunOptions(), ReportOptions.class);
    }

    @Override
    protected InputValueProvider initialValueProvider(RequestContext context) {
        InputValueProvider valueProvider = super.initialValueProvider(context);
        // The saved option values are wrapped around the inherited provider, which is passed as
        // the MapValueProvider's second argument.
        if (isRunningReportOptions(context)) {
            ReportOptions options = getRunningReportOptions(context);
            Map values = options.getInputValues();
            valueProvider = new MapValueProvider(values, valueProvider);
        }
        return valueProvider;
    }

    /**
     * Returns the error event when no report context exists yet, because getContext is called with
     * false. Otherwise it returns success whether or not the service changed anything.
     */
    public Event saveReportDataSnapshot(RequestContext context) throws IOException {
        ReportUnit reportUnit = context.getFlowScope().get(getReportUnitObjectAttrName(), ReportUnit.class);
        WebflowReportContext reportContext = getReportContextAccessor().getContext(context, false);
        if (reportContext == null) {
            return error();
        }
        ensureCurrentExecutionIsFinal(context);

        if (log.isDebugEnabled()) {
            log.debug("Saving data snapshot for " + reportUnit.getURIString());
        }

        ExecutionContext eContext = StaticExecutionContextProvider.getExecutionContext();
        // Reorders before the save so the persisted report unit carries the new input control
        // order.
        ensureOrderOfInputControlsIsRight(context, eContext, reportUnit);

        boolean updatedReport = getDataSnapshotService().saveAutoReportDataSnapshot(eContext, reportContext, reportUnit);
        if (updatedReport) {
            // Puts a fresh repository copy into flow scope once the service reports that the
            // report was updated.
            reloadReportUnit(context, eContext, reportUnit);
        }

        return success();
    }

    /**
     * Returns the error event only when there is no report context. Every other outcome, including
     * failures, returns success and is reported through the response map: NO_CHANGES gives failure
     * with the unchanged message, and any other result gives success.
     */
    public Event saveReport(RequestContext context) throws IOException {
        Map<String, String> response = new HashMap<String, String>();
        try {
            ReportUnit reportUnit = context.getFlowScope().get(getReportUnitObjectAttrName(), ReportUnit.class);
            WebflowReportContext reportContext = getReportContextAccessor().getContext(context, false);
            if (reportContext == null) {
                return error();
            }
            ensureCurrentExecutionIsFinal(context);

            ExecutionContext eContext = StaticExecutionContextProvider.getExecutionContext();
            ensureOrderOfInputControlsIsRight(context, eContext, reportUnit);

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
            // The logged text joins the request URI and the query string. The servlet API returns
            // null when there is no query string, so the text then ends in "?null".
            HttpServletRequest nativeRequest = (HttpServletRequest)context.getExternalContext().getNativeRequest();
            String requestStr = nativeRequest.getRequestURI() + "?" + nativeRequest.getQueryString();
            log.warn("Access ERROR while saving a report (uri: " + requestStr + "): " + ade.getMessage());
        } catch (Exception e) {
            HttpServletRequest nativeRequest = (HttpServletRequest)context.getExternalContext().getNativeRequest();
            String requestStr = nativeRequest.getRequestURI() + "?" + nativeRequest.getQueryString();
            log.error("ERROR while saving a report (uri: " + requestStr + ")", e);
            response.put(JSON_STATUS, REPORT_SAVED_FAILURE);
            // Checking the root cause as well catches a missing session attribute that was wrapped
            // in another exception.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (e instanceof SessionAttribMissingException || (rootCause != null && rootCause instanceof SessionAttribMissingException)) {
                response.put(JSON_MSG, JASPER_REPORT_VIEW_REPORT_CLUSTER_FAILED_UI_MSG);
            } else {
                response.put(JSON_MSG, JASPER_REPORT_VIEW_REPORT_SAVE_FAILED_UI_MSG);
            }
        }
        context.getRequestScope().put(JSON_RESPONSE, response);
        return success();
    }

    /**
     * If there is no current result, this does nothing. The returned print is discarded; the call
     * is made so that the saves that follow work on the final output of the run, as the debug
     * message states.
     */
    protected void ensureCurrentExecutionIsFinal(RequestContext context) {
        ReportUnitResult result = getCurrentReportResult(context);
        if (result != null) {
            if (log.isDebugEnabled()) {
                log.debug("waiting for final report result " + result.getRequestId());
            }
            result.getJasperPrint();
        }
    }

    /**
     * Rebuilds the list by taking each requested name in turn and appending every control whose
     * name matches it. For example, with controls [a, b, c], the parameter "b;a" yields [b, a]: c
     * is dropped because it is not listed, unknown names are ignored and a repeated name adds the
     * control twice. Without the parameter, the unit is left unchanged.
     */
    protected void ensureOrderOfInputControlsIsRight(RequestContext context, ExecutionContext eContext, ReportUnit reportUnit) {
        String orderParam = context.getRequestParameters().get(REPORT_ORDER_OF_INPUT_CONTROLS);

        if (orderParam != null) {
            // The flag is added whenever the parameter is present, even when the resulting order
            // is the same as before.
            eContext.getAttributes().add("markAsUpdated");
            String[] newOrder = orderParam.split(";");
            List<ResourceReference> inputControls = reportUnit.getInputControls();
            List<ResourceReference> newInputControls = new LinkedList<ResourceReference>();
            String resourceName;
            for (String icId: newOrder) {
                for (ResourceReference reference: inputControls) {
                    // A local control is matched by its own resource name, and a referenced
                    // control by the name of its lookup.
                    resourceName = reference.isLocal() ?
                        reference.getLocalResource().getName() : reference.getReferenceLookup().getName();
                    if (resourceName.equals(icId)) {
                        newInputControls.add(reference);
                    }
                }
            }
            reportUnit.setInputControls(newInputControls);
        }
    }

    /**
     * The unit is reloaded only for REPORT_UPDATED; for any other result, flow scope keeps the
     * current object.
     */
    protected ReportUpdateResult saveReport(RequestContext context, ExecutionContext eContext, ReportUnit reportUnit, WebflowReportContext reportContext) {
        ReportUpdateResult result = getReportSaveService().saveReport(eContext, reportContext, reportUnit);
        if (result == ReportUpdateResult.REPORT_UPDATED) {
            reloadReportUnit(context, eContext, reportUnit);
        }
        return result;
    }

    protected void reloadReportUnit(RequestContext context, ExecutionContext eContext, ReportUnit reportUnit) {
        // Reassigning the parameter changes only this local variable. Callers keep their old
        // object, and only flow scope receives the reloaded unit.
        reportUnit = (ReportUnit) getRepository().getResource(eContext, reportUnit.getPath(), ReportUnit.class);
        context.getFlowScope().put(getReportUnitObjectAttrName(), reportUnit);
    }

    /**
     * Reads the folder, name, description and overwrite flag from the request. If the folder and
     * name match the current unit, it saves in place just as saveReport does. Otherwise it copies
     * the report through the save service and switches the flow over to the copy. The response map
     * always carries status, copyURI and msg.
     */
    public Event saveReportAs(RequestContext context) throws IOException {
        String status = REPORT_SAVED_SUCCESS;
        String copyURI = null;
        String msg = JASPER_REPORT_VIEW_REPORT_SAVED_UI_MSG;
        try {
            ReportUnit reportUnit = context.getFlowScope().get(getReportUnitObjectAttrName(), ReportUnit.class);
            WebflowReportContext reportContext = getReportContextAccessor().getContext(context, false);
            if (reportContext == null) {
                return error();
            }
            ensureCurrentExecutionIsFinal(context);

            org.springframework.webflow.core.collection.ParameterMap params = context.getRequestParameters();
            String folder = params.get("folder");
            String label = params.get("name");
            String description = params.get("description");
            // A missing value, or anything other than "true" in any letter case, gives false.
            boolean overwrite = Boolean.parseBoolean(params.get("overwrite"));

            ExecutionContext eContext = StaticExecutionContextProvider.getExecutionContext();
            ensureOrderOfInputControlsIsRight(context, eContext, reportUnit);

            // if folder and label are not changed - save only those properties, which are changed
            if (folder.equals(reportUnit.getParentFolder()) && label.equals(reportUnit.getLabel())) {
                ReportUpdateResult result = saveReport(context, eContext, reportUnit, reportContext);
                status = result == ReportUpdateResult.NO_CHANGES ? REPORT_SAVED_FAILURE : REPORT_SAVED_SUCCESS;
                msg = result == ReportUpdateResult.NO_CHANGES ? JASPER_REPORT_VIEW_REPORT_SAVE_UNCHANGED_UI_MSG : JASPER_REPORT_VIEW_REPORT_SAVED_UI_MSG;
                // An in-place save reports the unit's own URI as the copy URI.
                copyURI = reportUnit.getURIString();
            } else {
                copyURI = getReportSaveService().saveReportAs(eContext, reportContext, reportUnit, folder, label, description, overwrite);
                // Both the URI attribute and the object attribute are switched to the copy, so
                // later flow steps operate on it rather than on the original.
                context.getFlowScope().put(getReportUnitAttrName(), copyURI);

                Resource reportUnitCopy = getRepository().getResource(eContext, copyURI, ReportUnit.class);
                context.getFlowScope().put(getReportUnitObjectAttrName(), reportUnitCopy);

                // move the main report under the new name in the design cache
                JasperDesignCache designCache = JasperDesignCache.getExistingInstance(reportContext);
                if (designCache != null) {
                    // The cached design is moved under the copy's URI only when an entry existed
                    // for the old URI.
                    JasperDesignReportResource mainReportResource = designCache.remove(reportUnit.getURIString());
                    if (mainReportResource != null) {
                        designCache.set(copyURI, mainReportResource);
                    }
                }

                // clear the command stack, it refers to the old report unit
                CommandStack commandStack = (CommandStack)reportContext.getParameterValue("net.sf.jasperreports.command.stack");
                if (commandStack != null) {
                    commandStack.clear();
                }
            }
        } catch (CopyDestinationExistsException e) {
            // The client receives the confirmOverwrite status together with the URI of the
            // existing destination taken from the exception.
            status = REPORT_SAVED_CONFIRM_OVERWRITE;
            msg = JASPER_REPORT_VIEW_REPORT_SAVE_CONFIRM_OVERWRITE_UI_MSG;
            copyURI = e.getCopyURI();
        } catch (CopyDestinationNotReportException e) {
            status = REPORT_SAVED_FAILURE;
            msg = JASPER_REPORT_VIEW_REPORT_SAVE_DESTINATION_NOT_REPORT;
            copyURI = e.getCopyURI();
        } catch (AccessDeniedException ade) {
            status = REPORT_SAVED_FAILURE;
            msg = JASPER_REPORT_VIEW_REPORT_SAVE_ACCESS_DENIED_UI_MSG;
            HttpServletRequest nativeRequest = (HttpServletRequest)context.getExternalContext().getNativeRequest();
            String requestStr = nativeRequest.getRequestURI() + "?" + nativeRequest.getQueryString();
            log.warn("Access ERROR saving the report as a copy in another directory (uri: " + requestStr + "): " + ade.getMessage());
        } catch (Exception e) {
            status = REPORT_SAVED_FAILURE;
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (e instanceof SessionAttribMissingException || (rootCause != null && rootCause instanceof SessionAttribMissingException)) {
                msg = JASPER_REPORT_VIEW_REPORT_CLUSTER_FAILED_UI_MSG;
            } else {
                msg = JASPER_REPORT_VIEW_REPORT_SAVE_FAILED_UI_MSG;
            }
            HttpServletRequest nativeRequest = (HttpServletRequest)context.getExternalContext().getNativeRequest();
            String requestStr = nativeRequest.getRequestURI() + "?" + nativeRequest.getQueryString();
            log.error("Error saving the report as a copy in another directory (uri: " + requestStr + ")", e);
        }

        // Built after every branch, so copyURI stays null when a failure happened before it was
        // assigned, for example on access denial.
        Map<String, String> response = new HashMap<String, String>();
        response.put(JSON_STATUS, status);
        response.put(JSON_COPY_URI, copyURI);
        response.put(JSON_MSG, msg);
        context.getRequestScope().put(JSON_RESPONSE, response);

        return success();
    }
    /**
     * Loads report options by URI for checkForParams and getReportUnitURI.
     */
    private ReportOptionsService optionsService;

    public ReportOptionsService getOptionsService() {
        return optionsService;
    }

    public void setOptionsService(ReportOptionsService optionsService) {
        this.optionsService = optionsService;
    }

    /**
     * Name of the request parameter that carries the options URI.
     */
    private String parameterRunOptionsURI;

    public String getParameterRunOptionsURI() {
        return parameterRunOptionsURI;
    }

    public void setParameterRunOptionsURI(String parameterRunOptionsURI) {
        this.parameterRunOptionsURI = parameterRunOptionsURI;
    }

    /**
     * Name of the request-scope attribute that holds the loaded options object.
     */
    private String attributeRunOptions;

    public String getAttributeRunOptions() {
        return attributeRunOptions;
    }

    public void setAttributeRunOptions(String attributeRunOptionsURI) {
        this.attributeRunOptions = attributeRunOptionsURI;
    }

    /**
     * Name of the flow-scope attribute that keeps the options URI across requests.
     */
    private String attributeRunOptionsURI;

    public String getAttributeRunOptionsURI() {
        return attributeRunOptionsURI;
    }

    public void setAttributeRunOptionsURI(String attributeRunOptionsURI) {
        this.attributeRunOptionsURI = attributeRunOptionsURI;
    }

    /**
     * Performs the in-place saves and the copies for saveReport and saveReportAs.
     */
    private ReportSaveService reportSaveService;

    public ReportSaveService getReportSaveService() {
        return reportSaveService;
    }

    public void setReportSaveService(ReportSaveService reportSaveService) {
        this.reportSaveService = reportSaveService;
    }

    /**
     * Saves the automatic data snapshot for saveReportDataSnapshot.
     */
    private DataSnapshotService dataSnapshotService;

    public DataSnapshotService getDataSnapshotService() {
        return dataSnapshotService;
    }

    public void setDataSnapshotService(DataSnapshotService dataSnapshotService) {
        this.dataSnapshotService = dataSnapshotService;
    }
}
