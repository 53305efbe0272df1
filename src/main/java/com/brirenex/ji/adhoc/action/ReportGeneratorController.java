/*
 * Serves the ad hoc report-generation AJAX calls and a temporary-report preview. generate parses
 * the JSON "data" parameter into ReportDetails and asks the data view service whether the target
 * already exists. It then either returns a confirmation-required error or generates the report and
 * returns its resource details. displayTempReportUnit builds a report unit in the engine's temp
 * folder, from the view named by advUri or from a temporary data view built from the session's
 * interactive engine state. It then forwards to the report viewer flow. Temporary names are kept
 * in session attributes, so repeated previews in one session reuse the same names.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.search.common.ResourceDetails;
import com.brirenex.jasperserver.search.service.ResourceService;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.report.ReportDetails;
import com.brirenex.ji.adhoc.report.ReportGeneratorInfo;
import com.brirenex.ji.adhoc.action.vo.Response;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocTempARUKiller;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.AccessDeniedException;

/**
 * Report generator controller
 */
public class ReportGeneratorController extends BaseAjaxController {
    /**
     * Prefix put in front of the localized message in confirmResponse, giving an error text such
     * as "SYSTEM_CONFIRM_REQUIRED: <message>".
     */
    public static final String CONFIRM_REQUIRED = "SYSTEM_CONFIRM_REQUIRED";
    public static final String EXCEPTION_HEADER = "reportGeneratorException";
    public static final String LOGIN_EXCEPTION_HEADER = "LoginRequested";

    public static final String ADHOC_DATA_VIEW_URI = "advUri";
    public static final String ADHOC_REPORT_TEMPLATE = "template";
    public static final String ADHOC_REPORT_GENERATOR = "generator";
    public static final String TEMP_REPORT_UNIT_NAME = "tempReportUnitName";
    public static final String TEMP_ADHOC_DATA_VIEW_NAME = "tempAdhocDataViewName";
    public static final String DEFAULT_REPORT_LABEL_SUFFIX = "dialog.generateResource.defaultNameSuffix";
    public static final String REPORT_GENERATORS_ATTR = "reportGenerators";
    public static final String PUBLIC_FOLDER_URI_ATTR = "publicFolderUri";
    public static final String ORGANIZATION_ID_ATTR = "organizationId";
   public static final String TEMPLATES_FOLDER_URI_ATTR = "templatesFolderUri";
    public static final String DEFAULT_TEMPLATE_URI_ATTR = "defaultTemplateUri";

    private AdhocDataViewRepositoryService dataViewService;
    private ResourceService resourceService;
    private String errorView;
    protected AdhocEngineServiceImpl engineService;

    /**
     * Read by displayTempReportUnit for the templatesFolderUri, defaultTemplateUri and
     * publicFolderUri keys; when null, none of those request attributes are set.
     */
    protected Map<String, String> templateProperties;

    /**
     * Only used when templateProperties is set, to supply the organizationId attribute from the
     * current user's tenant id.
     */
    private SecurityContextProvider securityContextProvider;

    /**
     * A report that already exists is only replaced when the request's details carry
     * overwrite=true; otherwise the caller gets a confirmation error and nothing is generated.
     */
    public String generate(HttpServletRequest req, HttpServletResponse res) throws Exception {
        ReportDetails details = getDetails(req);
        
        boolean isReportExist = dataViewService.reportExists(getExecutionContext(req), details);
        if (isReportExist && !details.isOverwrite()) {
            return confirmResponse(details, req);
        } else {
            ReportUnit report = dataViewService.generateReport(getExecutionContext(req), details);
            ResourceDetails resource = resourceService.getResourceDetails(report);
            return okResponse(resource, req);
        }
    }

    /**
     * Never returns normally: JSExceptions are turned into a localized JSShowOnlyErrorMessage
     * logged at debug level, and any other exception becomes a RuntimeException with the generic
     * ADH_107_AJAX_ERROR text logged at error level.
     */
    public String defaultExceptionHandler(HttpServletRequest req, HttpServletResponse resp, Exception e) {
        Locale locale = getExecutionContext(req).getLocale();
        if ((Object) e instanceof JSException) {
            JSException jse = (JSException) (Object) e;
            // The JSException's message is used as a message key, with its args filled in for the
            // request's locale.
            String message = messageSource.getMessage(jse.getMessage(), jse.getArgs(), locale);
            if (log.isDebugEnabled()) {
                log.debug("report generator controller exception: " + message, e);
            }
            throw new JSShowOnlyErrorMessage(message);
        } else {
            String message = messageSource.getMessage("ADH_107_AJAX_ERROR", new Object[]{}, locale);
            if (log.isErrorEnabled()) {
                log.error("report generator controller exception: " + message, e);
            }
            throw new RuntimeException(message);
        }
    }

    /**
     * Ignores the error data and always answers with the configured errorView name.
     */
    @Override
    protected String errorResponse(Object data, HttpServletRequest req) {
        return errorView;
    }

    /**
     * Parse failures are rethrown as a checked Exception whose message includes the raw JSON text,
     * keeping the IOException as its cause.
     */
    private ReportDetails getDetails(HttpServletRequest req) throws Exception {
        String json = req.getParameter("data");
        ReportDetails details = null;

        try {
            details = jsonMapper.readValue(json, ReportDetails.class);
        } catch (IOException e) {
            throw new Exception("Error parsing JSON: " + json, e);
        }
        return details;
    }

    protected String confirmResponse(ReportDetails details, HttpServletRequest req) {
        // The existing path is shown as location plus "/" plus label, for example "/reports/Sales"
        // for location "/reports" and label "Sales".
        String userMsg = messageSource.getMessage("ADH_160_FILE_EXISTS", new Object[]{details.getLocation() + "/" + details.getLabel()}, LocaleContextHolder.getLocale());

        StringBuilder errorMsg = new StringBuilder(CONFIRM_REQUIRED).append(": ").append(userMsg);
        // The details are sent back with the message so the client has the same request data if it
        // asks again.
        Map<String, Object> result = createMessageWithDataMap(errorMsg.toString(), details);
        return crateResponse(Response.getErrorResponse(result), req);
    }

    protected String okResponse(ResourceDetails details, HttpServletRequest req) {
        return crateResponse(Response.getOKResponse(details), req);
    }

    protected AdhocState getState(HttpServletRequest req) {
        return getInteractiveEngine(req).getState();
    }

    protected InteractiveEngine getInteractiveEngine(HttpServletRequest req) {
        // Relies on an InteractiveEngine having been stored under the "engine" session attribute;
        // getState fails if it is missing.
        return (InteractiveEngine) SessionAttributeManager.getInstance().getSessionAttribute("engine", req);
    }

    /**
     * Reuses the session's stored name while that path can be read, and starts over with a new
     * "aru" + current-millis name after each AccessDeniedException. attempts starts at 10 and is
     * checked before it is decremented, so the 11th denial (attempts already 0) clears the session
     * attribute and rethrows. Other exceptions from getResource pass through without a retry. The
     * name that succeeds is stored back in the session.
     */
    private String getTempDataViewName(HttpSession session, String tempFolder) {
        String tempName = (String) session.getAttribute(TEMP_ADHOC_DATA_VIEW_NAME);
        int attempts = 10;
        do {
            if (tempName == null)
                tempName = "aru" + System.currentTimeMillis();

            try {
                // The lookup runs with the runtime execution context rather than the request's,
                // and only the exception matters here; the returned resource is ignored.
                engineService.getRepositoryService().getResource(ExecutionContextImpl.getRuntimeExecutionContext(), tempFolder + "/" + tempName);
            } catch (AccessDeniedException e) {
                log.info("Access denied for tempName " + tempName + ", trying another tempName");
                // retry with a fresh name a limited number of times
                if (attempts <= 0) {
                    session.removeAttribute(TEMP_ADHOC_DATA_VIEW_NAME);
                    throw e; // give up
                }
                tempName = null;
            }
            attempts--;
        }
        while (tempName == null);

        session.setAttribute(TEMP_ADHOC_DATA_VIEW_NAME, tempName);

        return tempName;
    }

    /**
     * Returns null when advUri is absent or empty, which makes generateTempReportUnit build a
     * temporary data view instead.
     */
    private AdhocDataView getExistingDataView(HttpServletRequest req) throws Exception {
        // we get advUri parameter value in either GET or POST
        String uri = req.getParameter(ADHOC_DATA_VIEW_URI);
        if (StringUtils.isEmpty(uri))
            return null;
        return (AdhocDataView) engineService.getRepositoryService().getResource(getExecutionContext(req), uri, AdhocDataView.class);
    }

    private AdhocDataView getTmpDataView(HttpServletRequest req) throws Exception {
        // Called before the session's temp name is read and reused for the new view.
        AdhocTempARUKiller.removeTemporaryADV(req.getSession(), engineService);
        String tempFolder = engineService.getTempFolderName();
        String tempName = getTempDataViewName(req.getSession(), tempFolder);

        AdhocDataView dataView = (AdhocDataView) engineService.getRepositoryService().newResource(getExecutionContext(req), AdhocDataView.class);
        dataView.setName(tempName);
        dataView.setLabel(tempName);
        dataView.setParentFolder(tempFolder);
        dataView.setDescription("Temporary data view");
        // The view's state comes from the session's interactive engine, so it reflects what the
        // user is currently editing.
        dataView.setAdhocState(getState(req));

        // Input controls and resources are copied in before initNewDataView and saveDataView, so
        // the saved view already contains them.
        applyFromPermanentToTemp(dataView, req);
        engineService.initNewDataView(getExecutionContext(req), dataView);
        engineService.saveDataView(getExecutionContext(req), dataView);

        return dataView;
    }

    /* if user is currently editing an existing report report unit, make it a source of controls and resources. */
    private void applyFromPermanentToTemp(AdhocDataView tempDataView, HttpServletRequest req) throws Exception {

        // The "adhocReport" session attribute holds the data view being edited; with none stored,
        // the temporary view gets no copied controls or resources.
        AdhocDataView savedDataView = (AdhocDataView) AdhocAjaxController.getSessionAttribute("adhocReport", req);
        if (savedDataView == null)
            return;

        engineService.copyInputControls(savedDataView, tempDataView);
        engineService.copyResources(savedDataView, tempDataView);
    }

    /**
     * The report name is "Report" + millis, created once per session and kept in
     * TEMP_REPORT_UNIT_NAME. Because overwrite is set to true, each call regenerates the same temp
     * report unit instead of adding new ones. Template and generator are only set when their
     * request parameters are non-empty.
     */
    private ReportDetails generateTempReportUnit(HttpServletRequest req, HttpServletResponse res) throws Exception {

        // First, let's get the AdhocDataView object
        AdhocDataView dataView = getExistingDataView(req);
        if (dataView == null) {
            dataView = getTmpDataView(req);
        }

        ReportDetails rd = new ReportDetails();
        rd.setSourceURI(dataView.getURI());

        String tmpName = (String) req.getSession().getAttribute(TEMP_REPORT_UNIT_NAME);
        if (tmpName == null) {
            tmpName = "Report" + System.currentTimeMillis();
            req.getSession().setAttribute(TEMP_REPORT_UNIT_NAME, tmpName);
        }

        rd.setName(tmpName);

        String template = req.getParameter(ADHOC_REPORT_TEMPLATE);
        if (StringUtils.isNotEmpty(template)) {
            rd.setTemplate(template);
        }

        String generatorId = req.getParameter(ADHOC_REPORT_GENERATOR);
        if (StringUtils.isNotEmpty(generatorId)) {
            rd.setGenerator(new ReportGeneratorInfo(generatorId));
        }

        // Falls back to "Report" when the suffix key is missing, giving a label such as "aru123
        // Report" for a temporary view named "aru123".
        String suffix = messageSource.getMessage(DEFAULT_REPORT_LABEL_SUFFIX, null, "Report", LocaleContextHolder.getLocale());
        rd.setLabel(dataView.getLabel() + " " + suffix);

        // location
        rd.setLocation(engineService.getTempFolderName());
        rd.setOverwrite(true);

        // generate report
        dataViewService.generateReport(getExecutionContext(req), rd);

        return rd;
    }

    /**
     * The report URI passed to the viewer is location + "/" + name, i.e. temp folder plus the
     * session's report name. exportFormat is copied into the forwarded URL as given, including
     * when it is absent.
     */
    public void displayTempReportUnit(HttpServletRequest req, HttpServletResponse res) throws Exception {

        ReportDetails rd = generateTempReportUnit(req, res);

        String exportFormat = req.getParameter("exportFormat");
        String reportURI = rd.getLocation() + "/" + rd.getName();

        if (templateProperties != null) {
            req.setAttribute(TEMPLATES_FOLDER_URI_ATTR, templateProperties.get(TEMPLATES_FOLDER_URI_ATTR));
            req.setAttribute(DEFAULT_TEMPLATE_URI_ATTR, templateProperties.get(DEFAULT_TEMPLATE_URI_ATTR));
            req.setAttribute(PUBLIC_FOLDER_URI_ATTR, templateProperties.get(PUBLIC_FOLDER_URI_ATTR));
            req.setAttribute(ORGANIZATION_ID_ATTR, securityContextProvider.getContextUser().getTenantId());
        }

        // Forwards within the same request, so the attributes set above are visible to the viewer
        // flow.
        req.getRequestDispatcher("flow.html?_flowId=viewReportFlow&standAlone=true&output=" + exportFormat + "&ParentFolderUri=" + rd.getLocation() + "&reportUnit=" + reportURI).forward(req, res);
    }

    /**
     * Only returns the export page's view name; the request is not read.
     */
    public String exportAdhoc(HttpServletRequest req, HttpServletResponse res) {
        return "modules/adhoc/adHocExport";
    }

    public void setDataViewService(AdhocDataViewRepositoryService dataViewService) {
        this.dataViewService = dataViewService;
    }

    public void setResourceService(ResourceService resourceService) {
        this.resourceService = resourceService;
    }

    public void setEngineService(AdhocEngineServiceImpl engineService) {
        this.engineService = engineService;
    }

    public String getErrorView() {
        return errorView;
    }

    public void setErrorView(String errorView) {
        this.errorView = errorView;
    }

    public Map<String, String> getTemplateProperties() {
        return templateProperties;
    }

    public void setTemplateProperties(Map<String, String> templateProperties) {
        this.templateProperties = templateProperties;
    }

    public SecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }
}
