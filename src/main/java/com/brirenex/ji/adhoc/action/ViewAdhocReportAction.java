/*
 * Web flow action that prepares and runs ad hoc report units in the report viewer. checkForParams
 * finds the report unit URI in flow scope, or points it at the session's temp report unit when
 * runTempARU is requested. It builds the report's parameter map with built-in values and stores it
 * under tempARUParams. runReport later reads that map, builds an AdhocReportUnitRequest and fills
 * the report through the ad hoc engine. The JasperPrint id is also mirrored into the session map,
 * so it can be found when the flow scope has none.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSNotImplementedException;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.olap.util.OlapReportCheckUtil;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocReportUnitRequest;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.license.LicenseException;
import com.brirenex.ji.report.options.actions.ReportOptionsViewAction;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * <p>View report flow action class<p>
 */
public class ViewAdhocReportAction extends ReportOptionsViewAction {

    protected static final Log log = LogFactory.getLog(ViewAdhocReportAction.class);

    public static final String RUN_TEMP_ARU = "runTempARU";
    public static final String TEMP_ARU_PARAMS = "tempARUParams";
    public static final String REPORT_OPTIONS_LIST = "reportOptionsList";

    private String reportUnitLabelAttrName;
    private AdhocEngineServiceImpl adhocEngine;

    private OlapReportCheckUtil olapReportCheckUtil;
    private SemanticLayerFactory semanticLayerFactory;
    /*
	 * Scan parameters before fill out report.
	 */

    @Override
    public Event checkForParams(RequestContext context) {
        // The audit event is created first so the URI set below can be attached to it.
        createInputControlsAuditEvent();
        // Only when runTempARU is present and the session holds tempAruName is the flow's report
        // unit attribute redirected to the engine's temp folder plus that name.
        if (context.getRequestParameters().get(RUN_TEMP_ARU) != null) {
            context.getExternalContext().getSessionMap();
            String tempAruName = (String) SessionAttributeManager.getInstance().getSessionAttribute("tempAruName", context);

            if (tempAruName != null) {
                context.getFlowScope().put(getReportUnitAttrName(), getAdhocEngine().getTempFolderName() + "/" + tempAruName);
            }
        }

        String reportUnitUri = (String) context.getFlowScope().get("reportUnit");
        setResourceUriToInputControlsAuditEvent(reportUnitUri);
        ReportUnit reportUnit = (ReportUnit) reportLoadingService.getRepositoryService().getResource(getExecutionContext(context), reportUnitUri);
        // Legacy AdhocReportUnit instances stop here: a flag is set for the view, a warning is
        // logged, and super.checkForParams is skipped, so neither parameters nor options are
        // prepared.
        if (reportUnit != null && reportUnit instanceof AdhocReportUnit) {
            context.getRequestScope().put("isAdhocReportUnit", true);

            log.warn("The report run failed because this type of report can't be upgraded automatically. Please search the repository using the Deprecated Reports filter and migrate any reports you find.");
            return super.success();
        }
        try {
            setAdhocReportParameters(context, reportUnitUri);
        } catch (JSNotImplementedException e) {
            // The error key is placed in request scope before rethrowing so the view can show a
            // popup for it.
            context.getRequestScope().put("errorPopupMessage", "error.notImplemented");
            throw e;
        }
        ReportOptionsLookup[] list = getOptionsService().getReportOptionsList(getExecutionContext(context), reportUnitUri);
        // Options are only exposed when at least one exists; a null or empty list leaves the
        // attribute unset.
        if (list != null && list.length > 0) {
            context.getRequestScope().put(REPORT_OPTIONS_LIST, list);
        }


        return super.checkForParams(context);
    }


    /**
     * Set AdHoc report parameters
     *
     * @param context       RequestContext
     * @param reportUnitUri report unit URI
     */
    protected void setAdhocReportParameters(RequestContext context, String reportUnitUri) {
        // Builds the parameter map stored under TEMP_ARU_PARAMS: user parameters start at their
        // defaults, and any built-in parameter with a non-null value for the same name replaces
        // that default. For example, a user parameter whose name has a built-in value keeps the
        // built-in value, while names with no built-in value keep their defaults.
        JRReport report;
        try {
            report = getAdhocEngine().getMainJasperReport(getExecutionContext(context), reportUnitUri);
        } catch (MTResourceNotVisibleException ex) {
            // A multi-tenancy visibility failure is reported as a JSException with the localized
            // access-denied message instead of the original exception.
            throw new JSException(getMessages().getMessage(
                    "ADH_1001_SERVER_MT_ACCESS_DENIED", null, LocaleContextHolder.getLocale()));
        }

        List<JRParameter> reportJRParams = getAdhocEngine().getAdhocHelper().getUserParameters(report);

        Map builtInParameters = new HashMap();
        // The empty map is filled by the engine with built-in parameter values for the report's
        // declared parameters.
        getAdhocEngine().setBuiltinParameters(getExecutionContext(context), true, report.getParameters(), builtInParameters, null);
        Map<String, AdhocParameter> reportParameters = adhocEngine.getAdhocHelper().completeParameterValuesToDefaults(reportJRParams);

        // iterate name values and add values to parameters
        if ((builtInParameters != null) && (!builtInParameters.isEmpty())) {
            for (AdhocParameter p : reportParameters.values()) {
                Object value = builtInParameters.get(p.getParameter().getName());
                if (value != null) {
                    p.setValue(value);
                }
            }
        }

        context.getFlowScope().put(TEMP_ARU_PARAMS, reportParameters);
    }

    /**
     * Does nothing beyond clearing the previous print when the flow has no reportUnit URI.
     * Otherwise the parameters prepared by checkForParams are combined with the request's values,
     * and the start time is taken before parameter collection so the request's start time covers
     * it.
     */
    public Event runReport(RequestContext context) {
        removeCurrentJasperPrint(context);
        long currentTime = System.currentTimeMillis();
        Map requestParameterValues = getReportParameterValuesFromRequest(context);
        addReportExecutionParameters(context, requestParameterValues);
        String reportUnitUri = (String) context.getFlowScope().get("reportUnit");
        if (reportUnitUri != null) {
            try {
                // get parameters
                Map<String, AdhocParameter> reportParameters = (Map) context.getFlowScope().get(TEMP_ARU_PARAMS);
                // create report unit request and fill
                AdhocReportUnitRequest request = new AdhocReportUnitRequest(reportUnitUri, reportParameters, requestParameterValues);
                request.setCreateAuditEvent(true);
                request.setStartTime(currentTime);
                request.setAsynchronous(isAsyncReport(context));
                request.setReportContext(getReportContext(context));
                startReportExecution(context, request);
                ReportUnitResult result;
                try {
                    result = getAdhocEngine().fillReport(getExecutionContext(context), request);
                } finally {
                    // Runs in finally so the execution is marked finished even when filling
                    // throws.
                    endReportExecution(context);
                }
                setJasperPrint(context, result);
                setReportRequestId(context, request.getId());
                // Dropping the stored page index keeps a page number from an earlier run from
                // being applied to the new print.
                context.getFlowScope().remove(getFlowAttributePageIndex());
            } catch (QueryExecutionTooManyRowsException e) {

                // The message argument is the configured maximum result set row count from the
                // semantic layer settings.
                throw new JSShowOnlyErrorMessage("jsexception.QueryExecutionTooManyRowsException", new Object[]{semanticLayerFactory.getConfig().getMaxResultSetRows()});

            } catch (LicenseException ex) {
                throw new JSShowOnlyErrorMessage(ex.getMessage());

            } catch (Exception e) {
                log.error("error setting up report", e);

                // Walks the cause chain and reuses the first JSException found; only when none
                // exists is the exception wrapped in a new JSException.
                JSException jse = null;
                for (Throwable t = e; t != null; t = t.getCause()) {
                    if (t instanceof JSException) {
                        jse = (JSException) t;
                        break;
                    }
                }

                if (jse == null) {
                    jse = new JSException("error setting up report", e);
                }

                // The exception is exposed to the view through request scope as well as rethrown.
                context.getRequestScope().put("viewException", jse);
                throw jse;
            }
        }
        return success();
    }

    @Override
    protected String getJasperPrintId(RequestContext context) {
        String superId = super.getJasperPrintId(context);
        if (superId != null) {
            return superId;
        }
        return (String) context.getExternalContext().getSessionMap().get(getFlowAttributeJasperPrintName());
    }

    @Override
    protected void setJasperPrintId(RequestContext context,
                                    String jasperPrintId) {
        // Writes the id both through the parent and into the session map, keeping the two sources
        // that getJasperPrintId reads in step.
        super.setJasperPrintId(context, jasperPrintId);
        context.getExternalContext().getSessionMap().put(getFlowAttributeJasperPrintName(), jasperPrintId);
    }

    public AdhocEngineServiceImpl getAdhocEngine() {
        return adhocEngine;
    }

    public void setAdhocEngine(AdhocEngineServiceImpl adhocEngine) {
        this.adhocEngine = adhocEngine;
    }

    public String getReportUnitLabelAttrName() {
        return reportUnitLabelAttrName;
    }

    public void setReportUnitLabelAttrName(String reportUnitLabelAttrName) {
        this.reportUnitLabelAttrName = reportUnitLabelAttrName;
    }

    public void setOlapReportCheckUtil(OlapReportCheckUtil olapReportCheckUtil) {
        this.olapReportCheckUtil = olapReportCheckUtil;
    }

    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

}
