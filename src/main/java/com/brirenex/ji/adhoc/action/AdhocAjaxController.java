/*
 * Serves the AJAX actions of the ad hoc view designer. The multi-action base class picks a handler
 * method from each request. Most handlers read request parameters, change the AdhocUnifiedState
 * held by the "engine" session attribute, and then re-render through generateReport or
 * generateFilterPanel. The session also holds "adhocReport" (the data view being edited), temp
 * report names and tree data providers, and several handlers share these. Undoable handlers keep a
 * fixed order: saveCheckpoint, then getRollbackActionId, then the change, then a render given that
 * id, so a render failure restores the checkpointed state. handleRequest wraps every dispatch with
 * the configured request monitors, and the handleException overloads turn failures into response
 * headers for the client.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionJSONConverter;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.tree.AdhocSLSchemaTreeDataProvider;
import com.brirenex.commons.semantic.tree.ItemFilter;
import com.brirenex.commons.semantic.tree.SLSchemaTreeDataProvider;
import com.brirenex.ji.adhoc.history.UndoStackItem;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextHandle;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.core.util.CipherUtil;
import com.brirenex.jasperserver.dto.adhoc.filters.AdhocFilterAvailableValues;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.jasperserver.war.util.SessionObjectSerieAccessor;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.AdhocUtils;
import com.brirenex.ji.adhoc.view.DataLayoutViewModel;
import com.brirenex.ji.adhoc.DynamicFilterObject;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngineFactory;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.action.filters.AdhocFilterValuesProvider;
import com.brirenex.ji.adhoc.action.filters.AdhocFilterValuesProviderFactory;
import com.brirenex.ji.adhoc.report.ReportDetails;
import com.brirenex.ji.adhoc.report.ReportGeneratorInfo;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocReferenceDetectionService;
import com.brirenex.ji.adhoc.service.AdhocTempARUKiller;
import com.brirenex.ji.adhoc.service.ExistingARUException;
import com.brirenex.ji.adhoc.service.MultipleExistingARUException;
import com.brirenex.ji.adhoc.service.QueryMonitor;
import com.brirenex.ji.adhoc.service.RequestMonitor;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.annotation.JsonInclude;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.Resource;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * Handler methods take (HttpServletRequest, HttpServletResponse) and return a ModelAndView or
 * null. When they return null, no view is rendered by this class.
 */
public class AdhocAjaxController extends MultiActionController {

    /**
     * Names of request parameters, session attributes and model keys used by the handlers. Several
     * are only read by code that is not in this class.
     */
    public static final String REALMS = "realms";

    /**
     * Parameter names read by save and checkSaveDataView. Values arrive URI-encoded and are
     * decoded with CipherUtil.uriDecode through getEncodedStringParam.
     */
    public static final String ARU_NAME = "aruName";
    public static final String ARU_LABEL = "aruLabel";
    public static final String ARU_FOLDER = "aruFolder";
    public static final String ARU_FOLDER_LIST = "aruFolderList";
    public static final String ARU_DESC = "aruDesc";
    public static final String ARU_OVERWRITE = "aruOverwrite";
    /**
     * The overwrite flags are parsed with Boolean.valueOf. Any value other than a case-insensitive
     * "true" counts as no permission to overwrite.
     */
    public static final String REPORT_OVERWRITE = "reportOverwrite";
    public static final String ALL_OVERWRITE = "allOverwrite";

    public static final String REPORT_LABEL = "reportLabel";
    public static final String REPORT_DESC = "reportDesc";
    public static final String REPORT_FOLDER = "reportFolder";
    public static final String REPORT_TEMPLATE = "reportTemplate";
    public static final String REPORT_GENERATOR = "reportGenerator";
    public static final String UNUSED_FIELDS = "unusedFields";

    public static final String THEME_NAME = "themeName";
    public static final String TEMP_ARU_PATH = "tempAruPath";
    public static final String CACHED_DATARATOR = "cachedDatarator";
    public static final String REPORT_OPTIONS_LIST = "reportOptionsList";

    public static final String NEW_CALC_FIELD_OBJ = "newCalcFieldObj";
    public static final String NEW_OR_DELETED_FIELD_SCRIPT = "newOrDeletedFieldScript";
    public static final String SWAP_ARGS = "swap";
    public static final String MAX_ROWS = "maxRows";
    public static final String HIT_MAX_ROWS = "hitMaxRows";

    /**
     * The trailing brackets are part of the parameter name as sent, because the filter field names
     * arrive as a multi-valued parameter that getEncodedStringParams reads with
     * getParameterValues.
     */
    public static final String ADD_ADHOC_FILTER_EXPRESSION = "addAdhocFilterFields[]";
    public static final String EDIT_ADHOC_FILTER_EXPRESSION = "editAdhocFilter";
    public static final String ADHOC_FILTER_EXPRESSION_ID = "filterId";
    /**
     * Despite its name, RESET_ADHOC_FILTER is only a parameter name. Resetting is done by the
     * resetAdhocFilter action.
     */
    public static final String RESET_ADHOC_FILTER = "resetAdhocFilter";
    public static final String FILTER_RESET = "isFilterResetRequired";

    public static final String DELIMITER = "@@";
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Inserted in place of each tag-like run that save finds in a label. For example, "<b>Q1</b>"
     * becomes "_NO_TAGS_Q1_NO_TAGS_".
     */
    public static final String TAG_REPLACEMENT = "_NO_TAGS_";
    public static final String FIELD_NAME = "fieldName";


    /**
     * Shares the value "filterId" with ADHOC_FILTER_EXPRESSION_ID. Both constants read the same
     * request parameter.
     */
    public static final String FILTER_POD_ID = "filterId";
    /**
     * Used as the name of the session attribute that flags a save in progress. The text "false" is
     * the key, not the flag's value, which is stored as a Boolean.
     */
    public static final String ALREADY_SAVING = "false";
    public static final String CALCULATED_FIELDS_PAGE = "adHocCalcFields.json";
    /**
     * Data view names longer than 99 characters are cut to their first 99 characters in save.
     */
    public static final int ARU_LABEL_MAX_LEN = 99;
    /**
     * Descriptions longer than 250 characters are cut to their first 250 characters before saving.
     */
    public static final int ARU_DESC_MAX_LEN = 250;

    /**
     * View name for responses that carry a prebuilt string, either JSON or HTML, under the
     * "ajaxResponseModel" key.
     */
    public static final String AJAX_RESPONSE_VIEW = "modules/adhoc/ajaxresponse";

    /**
     * Keys for complex-filter handling. COMPLEX_FILTER_SHOWN and COMPLEX_FILTER_ID are special
     * values of the filterId parameter in toggleFilterPodState, and COMPLEX_FILTER_ERROR is the
     * error key in applyAdhocFiltersAndExpression.
     */
    public static final String COMPLEX_FILTER_SUCCESS = "complexFilterSuccess";
    public static final String COMPLEX_FILTER_ERROR = "complexFilterError";
    public static final String COMPLEX_FILTER_SHOWN = "complexShown";
    public static final String COMPLEX_FILTER_ID = "complexFilter";

    /**
     * Optional paging and search parameters for getFieldValues. LIMIT and OFFSET are parsed as
     * integers.
     */
    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";
    public static final String CRITERIA = "criteria";

    /**
     * Marks "no validation failure recorded" in save. The finally block rethrows only when
     * exceptionInfo holds something else.
     */
    private static final String NO_EXCEPTION = "noException";

    /**
     * NON_NULL makes toJSON leave out null fields, so an OK CheckSaveModel is sent without uri,
     * dependentResources or messages. The dependent-report lookup in checkSaveDataView defaults to
     * a limit of 20.
     */
    public AdhocAjaxController() {
        jsonMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        maxDependentReports = 20;
    }

    private static final Logger log = Logger.getLogger(AdhocAjaxController.class);
    /**
     * Separate logger name, so per-request start and end lines from AdhocRequestInfo can be turned
     * on without the controller's own log.
     */
    private static final Logger ajaxRequestLog = Logger.getLogger("adhocAjaxRequests");

    protected RepositoryService repository;
    protected AdhocEngineServiceImpl engineService;
    protected MessageSource messages;
    protected Resource config;
    protected AuditContext auditContext;
    protected TenantService tenantService;
    protected SessionObjectSerieAccessor drillThroughRSAccessor;
    private AdhocDataViewRepositoryService dataViewService;
    private AdhocReferenceDetectionService referenceDetectionService;
    /**
     * Codehaus (Jackson 1) mapper used by toJSON and by populateReportGeneratorInfo. JSON views
     * use a separate Jackson 2 mapper built in createJsonView.
     */
    private ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Upper bound passed to findReportUnitReferences when checkSaveDataView looks for reports that
     * depend on a data view.
     */
    private int maxDependentReports;
    /**
     * Must be set before any request is served, because handleRequest iterates this list directly
     * on every dispatch.
     */
    private List<RequestMonitor> requestMonitorList;
    /**
     * Picks the engine object that matches a view mode. Used when undo, redo, rollback or
     * switchMode install a state whose mode may differ from the current engine's.
     */
    private InteractiveEngineFactory interactiveEngineFactory;

    public void setDataViewService(
            AdhocDataViewRepositoryService dataViewService) {
        this.dataViewService = dataViewService;
    }

    public void setReferenceDetectionService(AdhocReferenceDetectionService referenceDetectionService) {
        this.referenceDetectionService = referenceDetectionService;
    }

    /**
     * Each monitor's startRequest runs before dispatch. Each monitor's endRequest runs in finally,
     * with the thrown exception or null, so monitors see both successful and failed requests. The
     * exception is recorded, then rethrown unchanged.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        for (RequestMonitor m : requestMonitorList) m.startRequest(req, resp);
        Exception x = null;
        ModelAndView mv;
        try {
            mv = super.handleRequest(req, resp);
        } catch (Exception e) {
            x = e;
            throw e;
        } finally {
            for (RequestMonitor m : requestMonitorList) m.endRequest(req, resp, x);
        }
        return mv;
    }

    // the checkpoint is named after the calling action method
    protected void saveCheckpoint(HttpServletRequest req) {
        // Index 0 of the stack trace is getStackTrace itself, 1 is saveCheckpoint and 2 is the
        // action method that called it (for example "setPaperSize"). Calling it through another
        // helper would name that helper as the checkpoint instead.
        AdhocUnifiedState state = getUnifiedState(req);
        state.checkpoint(Thread.currentThread().getStackTrace()[2].getMethodName());
    }

    protected String getRollbackActionId(HttpServletRequest req) {
        AdhocUnifiedState state = getUnifiedState(req);
        // Reads the id of the newest undo entry without removing it. Called right after
        // saveCheckpoint, it returns the id of the checkpoint just taken, which the render methods
        // use for rollback.
        return state.getUndoManager().peekNextUndo().getActionId();
    }

    /**
     * Per-request record kept for monitoring. It holds a copy of the request parameters, start and
     * end times, the id of the query the request is running, and links to the engine for
     * cancelling queries and to the session's monitor for cancelling earlier requests.
     */
    public static class AdhocRequestInfo implements QueryMonitor {

        /**
         * Property names of this record, listed for callers that present it by name. Each
         * corresponds to a getter-style accessor.
         */
        public static final String[] props = new String[]{
                "id",
                "queryInfo",
                "time",
                "done",
                "action",
        };

        private int id;
        private Exception e;
        private long start;
        private long end;
        private String queryId;
        private AdhocEngineServiceImpl engine;
        private AdhocMonitorInfo monitor;

        /**
         * Raw copy of the servlet parameter map. Values are normally String[], which is why
         * getParam and getAction unwrap arrays.
         */
        private Map params;

        /**
         * The parameter map is copied into a new HashMap when the record is created. queryId
         * starts empty, meaning no query has been registered yet, and start records creation time
         * for getTime.
         */
        public AdhocRequestInfo(HttpServletRequest req, HttpServletResponse resp, AdhocMonitorInfo monitor, AdhocEngineServiceImpl engine, int id) {
            queryId = "";
            this.id = id;
            this.engine = engine;
            this.monitor = monitor;
            start = System.currentTimeMillis();
            params = new HashMap(req.getParameterMap());
        }

        /**
         * A single-valued parameter returns its only element. A multi-valued one returns the
         * Arrays.toString form, so {"a","b"} gives "[a, b]". A non-array value returns its
         * toString. A name that is absent leaves param null, so the final call throws.
         */
        public String getParam(String name) {
            Object param = params.get(name);
            if (param instanceof String[]) {
                String[] paramArray = (String[]) params.get(name);
                return paramArray.length == 1 ? paramArray[0] : Arrays.toString(paramArray);
            }
            return param.toString();
        }

        /**
         * At info level it logs the id, action and clientKey. At debug level it also logs every
         * other parameter through getParam.
         */
        public void logStart() {
            if (ajaxRequestLog.isInfoEnabled()) {
                ajaxRequestLog.info("start request " + id
                        + ": action = " + getParam("action")
                        + " clientKey = " + getParam("clientKey"));

                if (ajaxRequestLog.isDebugEnabled()) {
                    for (Object pname : params.keySet()) {
                        if (!pname.equals("clientKey") && !pname.equals("action")) {
                            ajaxRequestLog.debug(pname + " = " + getParam((String) pname));
                        }
                    }
                }
            }
        }

        /**
         * Setting end is what makes isDone true and freezes getTime. The exception, possibly null,
         * is kept for getException.
         */
        public void endRequest(HttpServletRequest req, HttpServletResponse resp, Exception e) {
            end = System.currentTimeMillis();
            this.e = e;
            if (ajaxRequestLog.isInfoEnabled()) {
                ajaxRequestLog.info("  end request " + id + ": time = " + getTime() + " ms");
                if (e != null) ajaxRequestLog.info("request resulted in exception", e);
            }
        }

        /**
         * Earlier requests' queries are cancelled before this request's query id is recorded, so
         * only the newest request in the session keeps a running query.
         */
        public void queryStarted(String queryId) {
            cancelPreviousQueries();
            startQuery(queryId);
        }

        public void startQuery(String queryId) {
            this.queryId = queryId;
        }

        /**
         * Synchronized so cancellation does not interleave with another thread's call on the same
         * record. While queryId still holds its initial empty value, it returns false without
         * calling the engine.
         */
        public synchronized boolean cancelRunningQuery() {
            log.debug("cancel query for req " + id + " queryId = " + queryId + " for action " + getAction());
            if (queryId != "") {
                return engine.cancelQuery(queryId);
            }
            return false;
        }

        public int getId() {
            return id;
        }

        public Exception getException() {
            return e;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public boolean isDone() {
            // end stays 0 until endRequest runs.
            return end != 0;
        }

        /**
         * A finished request reports end minus start. A running one reports elapsed time so far:
         * start 1000 and now 1500 give 500 ms.
         */
        public long getTime() {
            return (isDone() ? end : System.currentTimeMillis()) - start;
        }

        public CachedData getRunningQuery() {
            // Looks up the engine's data-set cache by the current query id, so the result reflects
            // whatever query startQuery recorded last.
            return engine.getDataSetCache().getDataSet(queryId);
        }

        public String getAction() {
            // Returns the first value of the "action" parameter from the copied map.
            return ((String[]) params.get("action"))[0];
        }

        public AdhocMonitorInfo getMonitor() {
            return monitor;
        }

        public void cancelPreviousQueries() {
            // Passes id - 1 to the monitor. For example, request 7 hands the monitor 6.
            monitor.cancelPreviousQueries(id - 1);
        }
    }

    /**
     * Renders "adhoc/status" with the session's monitor and the snapshot flag. An optional
     * maxRequests parameter is parsed as an int and applied to the monitor first, so non-numeric
     * input throws NumberFormatException.
     */
    public ModelAndView getRequestStatus(HttpServletRequest req, HttpServletResponse res) throws Exception {
        AdhocMonitorInfo monitor = AdhocMonitorHolder.getMonitor();
        String maxRequests = req.getParameter("maxRequests");
        if (maxRequests != null) monitor.setMaxRequests(Integer.parseInt(maxRequests));

        Map model = new HashMap();
        model.put("monitor", monitor);
        model.put("snapshotEnabled", getUnifiedState(req).isSnapshotEnabled());
        return new ModelAndView("adhoc/status", model);
    }


    /**
     * The session engine both chooses the page for the given view key and supplies the view model.
     * The attribute name comes from getInteractiveEngineAttributeName so subclasses can point to
     * another session entry.
     */
    public ModelAndView getResponseView(String viewKey, HttpServletRequest req) throws Exception {
        String iEngineAttrName = getInteractiveEngineAttributeName();
        InteractiveEngine iEngine = (InteractiveEngine) getSessionAttribute(iEngineAttrName, req);
        return new ModelAndView(iEngine.getResponsePage(viewKey), "viewModel", iEngine.getViewModel());
    }

    protected String getInteractiveEngineAttributeName() {
        return "engine";
    }

    /**
     * Visitor that counts unfinished saveTemp requests. It returns false to stop visiting once a
     * second one is seen. For example, the current request raises nfound to 1 and visiting
     * continues; another running saveTemp raises it to 2 and the visit stops.
     */
    private final class SaveTempCounter implements RequestVisitor {
        private int nfound = 0;

        public boolean visit(AdhocRequestInfo reqInfo) {
            if (!reqInfo.isDone() && reqInfo.getAction().equals("saveTemp")) {
                nfound++;
                return nfound < 2; //stop at 2 (the current is 1st in list)
            }
            return true;
        }
    }

    /*
     * The use of this method is to save a temp aru
     * for the create button
     */
    public ModelAndView saveTemp(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The undo history is cleared because saving a temp report starts the view over as a fresh
        // resource.
        AdhocUnifiedState state = getUnifiedState(req);
        state.getUndoManager().clear();
        String tenantId = engineService.getTenantId();
        Tenant tenant;
        // When the engine reports no tenant id, the "organizations" tenant supplies the folder
        // prefix.
        if (tenantId != null) {
            tenant = tenantService.getTenant(null, tenantId);
        } else {
            tenant = tenantService.getTenant(null, "organizations");
        }
        String tempARUName = (String) getSessionAttribute("tempAruName", req);
        String tempARULabel = (String) getSessionAttribute("aruLabel", req);
        StringBuilder tempARUFullAbsoluteName = new StringBuilder();
        // A tenant folder of "/" adds nothing, so the path starts with the temp folder name. Any
        // other tenant folder URI is prefixed to the temp folder path.
        tempARUFullAbsoluteName.append("/".equals(tenant.getTenantFolderUri()) ? "" : tenant.getTenantFolderUri());
        // Only the first saveTemp in a session creates a name and stores it. Later calls reuse
        // "tempAruName", so the same temp resource is replaced rather than a new one being added
        // each time.
        if (tempARUName == null) {
            tempARUName = createUniqueName();
            tempARUFullAbsoluteName.append(engineService.getTempFolderName());
            tempARUFullAbsoluteName.append("/");
            tempARUFullAbsoluteName.append(tempARUName);
            setSessionAttribute("tempAruName", tempARUName, req);
            setSessionAttribute("tempAruAbsoluteName", tempARUFullAbsoluteName.toString(), req);
        }
        // The state records the temp path without the tenant prefix: the temp folder, a slash,
        // then the name.
        getState(req).setProperty("tempAruName", engineService.getTempFolderName() + "/" + tempARUName);

        AdhocReportUnit adhocReport = (AdhocReportUnit) getRepository().newResource(exContext(req), AdhocReportUnit.class);
        adhocReport.setParentFolder(engineService.getTempFolderName());
        adhocReport.setName(tempARUName);
        // When no label was stored in the session, the generated name also serves as the label.
        adhocReport.setLabel(tempARULabel != null ? tempARULabel : tempARUName);
        AdhocUnifiedState adhocState = (AdhocUnifiedState) getState(req);
        adhocReport.setAdhocState(adhocState);

        ResourceContainer oldTempReport = null;
        boolean generateNewName = false;
        // Fetches any resource already at the temp URI. An AccessDeniedException means it cannot
        // be reused or deleted, so a fresh name is generated instead.
        try {
            oldTempReport = (ResourceContainer) getRepository().getResource(exContext(req), adhocReport.getURIString());
        } catch (AccessDeniedException e) {
            //the old temp report is not accessible, use a new name
            generateNewName = true;
        }
        // A new name means a new absolute path as well. Both session attributes and the report's
        // name and label are rewritten to match.
        if (generateNewName) {
            tempARUName = createUniqueName();
            tempARUFullAbsoluteName = new StringBuilder();
            tempARUFullAbsoluteName.append("/".equals(tenant.getTenantFolderUri()) ? "" : tenant.getTenantFolderUri());
            tempARUFullAbsoluteName.append(engineService.getTempFolderName());
            tempARUFullAbsoluteName.append("/");
            tempARUFullAbsoluteName.append(tempARUName);
            setSessionAttribute("tempAruName", tempARUName, req);
            setSessionAttribute("tempAruAbsoluteName", tempARUFullAbsoluteName.toString(), req);
            adhocReport.setName(tempARUName);
            adhocReport.setLabel(tempARULabel != null ? tempARULabel : tempARUName);
        } else {
            if (oldTempReport != null) {
                // An existing accessible temp report is deleted first so the new one can be
                // created at the same URI.
                getRepository().deleteResource(exContext(req), adhocReport.getURIString());
            }
        }
        // The steps run in order: initialise the new report, save it, set its temp permissions,
        // then render the current state.
        engineService.initNewARU(exContext(req), adhocReport);
        engineService.saveDataView(exContext(req), adhocReport);
        engineService.setTempARUPerms(adhocReport);
        return generateReport(req);
    }

    protected String createUniqueName() {
        // Names are "aru" plus the current milliseconds, so a clock value of 123456 gives
        // "aru123456". Two calls within one millisecond produce the same name.
        return "aru" + System.currentTimeMillis();
    }

    public ModelAndView save(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // A Boolean session flag under the ALREADY_SAVING key keeps a second save in the same
        // session from running while one is in progress. A missing attribute counts as not saving.
        boolean currentlySaving = false;
        Object savAttribute = getSessionAttribute(ALREADY_SAVING, req);
        if (savAttribute != null) {
            currentlySaving = (boolean) (Boolean) savAttribute;
        }
        // exceptionInfo and exceptionType record validation failures, so the finally block can
        // reset the flag and then rethrow the recorded exception.
        String exceptionInfo = NO_EXCEPTION;
        Exception exceptionType = null;
        if (currentlySaving == false) {
            setSessionAttribute(ALREADY_SAVING, true, req);
            try {
                // Saving clears the undo history.
                getUnifiedState(req).getUndoManager().clear();

                AdhocDataView dataView = (AdhocDataView) getSessionAttribute("adhocReport", req);

                // Folder, label and description come from the request when sent. Otherwise they
                // fall back to the data view already in the session, which is absent on a first
                // save.
                String aruFolder = getEncodedStringParam(req, ARU_FOLDER);
                if (aruFolder == null && dataView != null) {
                    aruFolder = dataView.getParentPath();
                }
                String aruLabel = getEncodedStringParam(req, ARU_LABEL);
                if (aruLabel == null && dataView != null) {
                    aruLabel = dataView.getLabel();
                }
                String aruDesc = getEncodedStringParam(req, ARU_DESC);
                if (aruDesc == null && dataView != null) {
                    aruDesc = dataView.getDescription();
                }
                String reportLabel = getEncodedStringParam(req, REPORT_LABEL);
                String reportDesc = getEncodedStringParam(req, REPORT_DESC);
                // The generated report is placed in the data view's folder unless a report folder
                // is given.
                String reportFolder = getEncodedStringParam(req, REPORT_FOLDER);
                if (reportFolder == null) {
                    reportFolder = aruFolder;
                }
                String reportTemplate = getEncodedStringParam(req, REPORT_TEMPLATE);

                // allOverwrite grants both data view and report overwrite, so either specific flag
                // only matters when it is false.
                boolean overwriteAllOK = getBooleanParam(req, ALL_OVERWRITE);
                boolean overwriteAdvOK = overwriteAllOK || getBooleanParam(req, ARU_OVERWRITE);
                boolean overwriteReportOK = overwriteAllOK || getBooleanParam(req, REPORT_OVERWRITE);

                String existingReportsName = null;
                // A report-name clash is collected rather than thrown here, so it can be combined
                // with a data view clash into one ExistingARUException listing both paths.
                try {
                    checkReportNameAvailable(reportFolder, reportLabel, overwriteReportOK);
                } catch (ExistingARUException e) {
                    existingReportsName = reportFolder + "/" + reportLabel;
                }

                // No data view in the session means this is the first save of the view.
                boolean isNew = dataView == null;
                String originalURI = isNew ? null : dataView.getURIString();
                Class<?> whatToMake;
                if (isNew) {
                    whatToMake = AdhocDataView.class;
                    dataView = (AdhocDataView) getRepository().newResource(exContext(req), whatToMake);
                    // The resource name is derived from the label. A label that yields a null or
                    // empty name fails the save as a missing name.
                    final String aruName = AdhocUtils.prepareResourceName(aruLabel);
                    if (aruName == null || aruName.length() == 0) {
                        exceptionInfo = "missing aruName parameter";
                        exceptionType = new Exception(exceptionInfo);
                        throw exceptionType;
                    }

                    // For example, a 120-character derived name keeps its first 99 characters.
                    dataView.setName(aruName.length() > ARU_LABEL_MAX_LEN ? aruName.substring(0, ARU_LABEL_MAX_LEN) : aruName);
                } else {
                    // An existing view receives the current unified state so the save writes the
                    // edited layout.
                    dataView.setAdhocState(getUnifiedState(req));
                }

                // When the client sent no label, the view's name doubles as its label.
                if (aruLabel == null) {
                    aruLabel = dataView.getName();
                }

                // The folder is required. For an existing view it has already fallen back to the
                // view's parent path, so this fails only when neither is available.
                if (aruFolder == null) {
                    exceptionInfo = "missing aruFolder parameter";
                    exceptionType = new Exception(exceptionInfo);
                    throw exceptionType;
                }

                //XSS (Cross Site Scripting): replace HTML and/or script tags in the label, which is stored in the resource properties.

                String scriptRegex = "(?:<|&lt;)\\s*/?\\s*\\w+[^<>]*?(?:>|&gt;)";
                String decodedLabel = "";
                // The label is URL-decoded before matching. A decoding failure, such as a
                // malformed "%" sequence, leaves the label as received.
                try {
                     decodedLabel = URLDecoder.decode(aruLabel, DEFAULT_ENCODING);
                }catch(Exception e) {
                     decodedLabel = aruLabel;
                     log.warn("[adhoc save: ] Unable to decode due to special character.");
                }
                Pattern regexPattern = Pattern.compile(scriptRegex);
                Matcher matcher = regexPattern.matcher(decodedLabel);
                // On a match, the replacement is applied to the decoded text, so the stored label
                // is the decoded label with each tag replaced. Without a match, the label is left
                // exactly as received.
                if(matcher.find()){
                     aruLabel = matcher.replaceAll(TAG_REPLACEMENT);
                     log.warn("Possible cross site scripting attempt. \n Label with possible javascript or html was used. \nTag used: "+decodedLabel);
                }
                //Done XSS

                if (!aruLabel.equals(dataView.getLabel())) {
                    dataView.setName(engineService.getNewNonExistingID(aruFolder, aruLabel));
                }
                dataView.setLabel(aruLabel);

                if (aruDesc != null && aruDesc.length() > ARU_DESC_MAX_LEN) {
                    aruDesc = aruDesc.substring(0, ARU_DESC_MAX_LEN);
                }
                dataView.setDescription(aruDesc);
                dataView.setParentFolder(aruFolder);

                //check for existing arus
                List resourcesWithMatchingLabel = engineService.getNamesWithLabel(aruFolder, aruLabel);
                int fileCount = resourcesWithMatchingLabel.size();
                if (fileCount == 1) {
                    if (overwriteAdvOK == false) {
                        exceptionInfo = aruFolder + "/" + aruLabel;
                        // Clashes are joined with ", ", for example "/reports/r1, /views/v1" when
                        // both the report and the view exist.
                        existingReportsName = existingReportsName == null ? exceptionInfo : existingReportsName + ", " + exceptionInfo;

                    } else {
                        dataView.setName((String) resourcesWithMatchingLabel.get(0));
                    }
                }

                // Single-name clashes are reported before the multiple-match case, so a request
                // with both gets the ExistingARUException.
                if (existingReportsName != null) {
                    exceptionType = new ExistingARUException(existingReportsName);
                    throw exceptionType;
                }
                if (fileCount > 1) {
                    exceptionInfo = aruFolder;
                    exceptionType = new MultipleExistingARUException(exceptionInfo);
                    throw exceptionType;
                }

                // A new view copies its settings from the state and is initialised before its
                // first save.
                if (isNew) {
                    AdhocState state = getState(req);
                    dataView.setAdhocState(state);
                    engineService.copySettingsFromState(dataView, state);
                    engineService.initNewDataView(exContext(req), dataView);
                } else {
                    // An existing view whose URI changed because of a new folder or label is saved
                    // as a new resource with a writable state, which is a save-as.
                    if (dataView.getURIString().equals(originalURI) == false) {
                        engineService.setAsNew(dataView);
                        dataView.getAdhocState().setWritable(true);
                    }
                }

                // remove the input controls created for ad hoc filters before saving
                if(dataView.getAdhocState() instanceof AdhocUnifiedState) {
                    deleteAllFilterInputControls(req, (AdhocUnifiedState) dataView.getAdhocState());
                }

                engineService.saveDataView(exContext(req), dataView);
                // Once a real view exists, the temporary report from saveTemp is removed.
                if (isNew) {
                    AdhocTempARUKiller.removeTemporaryARU(req.getSession(), engineService);
                }
                // The view is re-read from the repository so the session copy reflects what was
                // stored. refetchADV puts the in-memory state back. Later saves then see a
                // non-null "adhocReport" and treat the view as existing.
                dataView = refetchADV(exContext(req), dataView);
                setSessionAttribute("adhocReport", dataView, req);
                setSessionAttribute("aruLabel", dataView.getLabel(), req);
                getState(req).getFieldManager().setReportURI(dataView.getURIString());

                // A report is generated from the saved view only when a report label was sent. It
                // uses the view's URI as its source and the optional generator JSON.
                if (reportLabel != null) {
                    ReportDetails rd = new ReportDetails();
                    rd.setLocation(reportFolder);
                    rd.setLabel(reportLabel);
                    rd.setDescription(reportDesc);
                    rd.setOverwrite(overwriteReportOK);
                    rd.setSourceURI(dataView.getURIString());
                    rd.setTemplate(reportTemplate);
                    populateReportGeneratorInfo(rd, req);
                    dataViewService.generateReport(exContext(req), rd);
                }
                // Only on the first save from the embedded designer, and only when no dashboard
                // report exists yet, a local "dashboardReport" is created. The view is then saved
                // again so that report is stored with it.
                if (isNew && AdhocAction.isEmbeddedDesigner(req) && !AdhocActionUtils.isDashboardReportExist(dataView)) {

                    ReportDetails details = new ReportDetails("dashboardReport", dataView.getURIString(), null);
                    engineService.createLocalReportFromDataView(exContext(req), dataView, details);
                    engineService.saveDataView(exContext(req), dataView);
                }

            } catch (Exception e) {
                log.error("Unable to save due to following exception: ", e);
                throw e;
            } finally {
                setSessionAttribute(ALREADY_SAVING, false, req);
                if (exceptionInfo.equalsIgnoreCase(NO_EXCEPTION) == false) {
                    throw  exceptionType;
                }
            }
        } else {
            log.debug("Currently saving...");
        }

        // Both a completed save and a save skipped because another was in progress end by
        // rendering the current state.
        return generateReport(req);
    }

    private void populateReportGeneratorInfo(ReportDetails toReportDetails, HttpServletRequest fromRequest) throws Exception {
        // The optional "reportGenerator" parameter holds JSON that the codehaus mapper reads into
        // ReportGeneratorInfo. When the parameter is absent, the report details keep their default
        // generator.
        String json = getEncodedStringParam(fromRequest, REPORT_GENERATOR);
        if (json != null) {
            ReportGeneratorInfo info = jsonMapper.readValue(json, ReportGeneratorInfo.class);
            toReportDetails.setGenerator(info);
        }
    }

    private void checkReportNameAvailable(String folder, String reportLabel, boolean overwriteOk) throws ExistingARUException {
        // With overwrite allowed, the check is skipped. Otherwise any resource in the folder with
        // the same label throws, with "folder/label" as the path.
        if (overwriteOk) return;
        List resourcesWithMatchingLabel = engineService.getNamesWithLabel(folder, reportLabel);
        if (!resourcesWithMatchingLabel.isEmpty()) {
            throw new ExistingARUException(folder + "/" + reportLabel);
        }
    }

    public ModelAndView checkSave(HttpServletRequest req, HttpServletResponse res) throws Exception {
        CheckSaveModel model = checkSaveDataView(req, res);
        // The model is serialised with toJSON, so null fields are omitted from the response.
        return new ModelAndView(AJAX_RESPONSE_VIEW, "ajaxResponseModel", toJSON(model));
    }

    private String getUriWithMatchingLabel(String folder, String label) {
        List<String> resourcesWithMatchingLabel = engineService.getNamesWithLabel(folder, label);
        // Only the first matching name is used. For example, folder "/a" with names ["v1", "v2"]
        // gives "/a/v1".
        if (resourcesWithMatchingLabel.size() > 0) {
            return folder + "/" + resourcesWithMatchingLabel.get(0);
        } else {
            return null;
        }
    }


    /**
     * Possible save-check outcomes. checkSaveDataView only assigns OK, as the default, and PROMPT.
     */
    public static enum CheckSaveResult {
        OK, WARN, PROMPT, FORBID;
    }

    /**
     * Public fields so the codehaus mapper in toJSON can serialise them directly. Fields left null
     * are omitted from the JSON.
     */
    public static class CheckSaveModel {
        public CheckSaveResult result;
        public String folder;
        public String label;
        public String uri;
        public List<ResourceLookup> dependentResources;
        public String topMessage;
        public String bottomMessage;

        public CheckSaveModel() {
            result = CheckSaveResult.OK;
        }
    }

    /**
     * When the requested folder and label equal the session view's own, the check targets that
     * view. Otherwise it targets whatever resource in the folder already has the label. No target,
     * or a target no reports depend on, stays OK.
     */
    private CheckSaveModel checkSaveDataView(HttpServletRequest req, HttpServletResponse res) {
        CheckSaveModel model = new CheckSaveModel();
        model.folder = getEncodedStringParam(req, ARU_FOLDER);
        model.label = getEncodedStringParam(req, ARU_LABEL);

        AdhocDataView dataView = (AdhocDataView) getSessionAttribute("adhocReport", req);
        boolean savingCurrent = dataView != null &&
                model.folder.equals(dataView.getParentFolder()) &&
                model.label.equals(dataView.getLabel());
        if (savingCurrent) {
            model.uri = dataView.getURI();
        } else {
            //overwriting a different ARU
            model.uri = getUriWithMatchingLabel(model.folder, model.label);
        }
        if (model.uri == null) {
            //no existing file
            ;//already result = OK
        } else {
            // At most maxDependentReports referencing resources are returned, 20 by default.
            model.dependentResources = referenceDetectionService.findReportUnitReferences(exContext(req), model.uri, maxDependentReports);
            if (model.dependentResources == null || model.dependentResources.size() == 0) {
                ;//already result = OK
            } else {
                // When saving over the current view, the state's "typeOfViewChange" property
                // selects the message pair. Overwriting a different view always uses "overwrite".
                // An empty type leaves the result OK.
                String typeOfViewChange = "";
                if (savingCurrent) {
                    typeOfViewChange = getState(req).getProperty("typeOfViewChange");
                } else {
                    typeOfViewChange = "overwrite";
                }
                if (typeOfViewChange.length() > 0) {
                    // Message keys are built from the type. For example, "overwrite" reads
                    // "dialog.dependencies.overwrite.topMessage" and "...bottomMessage" in the
                    // request's locale.
                    model.result = CheckSaveResult.PROMPT;
                    model.topMessage = messages.getMessage(
                            "dialog.dependencies." + typeOfViewChange + ".topMessage",
                            new Object[0],
                            exContext(req).getLocale()
                    );
                    model.bottomMessage = messages.getMessage(
                            "dialog.dependencies." + typeOfViewChange + ".bottomMessage",
                            new Object[0],
                            exContext(req).getLocale()
                    );
                }
            }
        }
        return model;
    }


    /**
     * Returns true when the edited view's mode differs from the stored view's mode. Otherwise it
     * rebuilds a strategy for the stored view from its runtime metadata, using the JVM default
     * locale and time zone, and compares it with the current strategy. It always returns false
     * after the comparison.
     */
    private boolean savingViewWouldBreakReports(HttpServletRequest req) throws Exception {
        AdhocDataView currentView = (AdhocDataView) getSessionAttribute("adhocReport", req);
        AdhocUnifiedState currentState = (AdhocUnifiedState) currentView.getAdhocState();

        AdhocDataView savedView = (AdhocDataView) getRepository().getResource(exContext(req), currentView.getURIString());

        AdhocUnifiedState savedState = (AdhocUnifiedState) savedView.getAdhocState();

        //a changed view mode breaks dependent reports
        if (!currentState.getMode().equals(savedState.getMode())) {
            return true;
        }
        AdhocMetadata savedMetadata = engineService.getAdhocMetadataFactory().
                getRuntimeDataViewMetadata(
                        currentView.getURI(),
                        Locale.getDefault(),
                        TimeZone.getDefault()
                );
        // The stored state is given the freshly loaded metadata before the strategy is built from
        // it.
        savedState.setFieldManager(savedMetadata);
        AdhocDataStrategy strategyForSavedView = engineService.getDataStrategyService().getDataStrategy(
                savedMetadata, savedState);
        AdhocDataStrategy currentStrategy = getStrategy(req);
        compareStrategies(strategyForSavedView, currentStrategy);
        return false;

    }

    /**
     * Logs stored fields that are missing from the current strategy or whose type changed. It
     * neither throws for differences nor returns a result.
     */
    public void compareStrategies(AdhocDataStrategy origDS, AdhocDataStrategy currentDS) throws Exception {
        // Current fields are indexed by name for the lookup. A repeated name keeps the last field
        // with that name.
        Map<String, AdhocField> currentFieldMap = new LinkedHashMap<String, AdhocField>();
        for (AdhocField f : currentDS.getAdhocData().getFieldList()) {
            currentFieldMap.put(f.getName(), f);
        }
        for (AdhocField f : origDS.getAdhocData().getFieldList()) {
            log.debug(f);
            AdhocField currField = currentFieldMap.get(f.getName());
            if (currField == null) {
                log.warn("field missing: " + f.getName());
            } else {
                if (!currField.getType().equals(f.getType())) {
                    log.warn("type for field '" + f.getName() + "' changed from " + f.getType() + " to " + currField.getType());
                }
            }
        }
    }

    /**
     * The in-memory state is kept across the reload, because the stored copy's state object may
     * differ from the one the session edits.
     */
    private AdhocDataView refetchADV(ExecutionContext ctx, AdhocDataView dataView) {

        //find adhoc view and prep for save
        AdhocState savedState = dataView.getAdhocState();
        AdhocDataView newDataView = (AdhocDataView) getRepository().getResource(ctx, dataView.getURIString());

        newDataView.setAdhocState(savedState);
        List fileResources = newDataView.getResources();

        // Local file resources that are neither references nor named "stateXML" and have no data
        // loaded get their bytes fetched, so the session copy carries them.
        if (fileResources != null && fileResources.size() > 0) {
            Iterator iter = fileResources.iterator();
            // for each resource, if local, set its data
            while (iter.hasNext()) {
                ResourceReference resRef = (ResourceReference) iter.next();
                if (resRef.isLocal()) {
                    FileResource res = (FileResource) resRef.getLocalResource();
                    if (
                            res.isReference() == false &&
                                    res.hasData() == false &&
                                    !res.getName().equals("stateXML")
                    ) {
                        FileResourceData resourceData = getRepository().getResourceData(null, res.getURIString());
                        res.setData(resourceData.getData());
                    }
                }
            }
        }
        return newDataView;
    }

    public void handleException(HttpServletRequest req, HttpServletResponse res, Exception e) {
        // A new session or a missing engine is answered only with a "LoginRequested" header and no
        // error message.
        if (req.getSession().isNew() || getInteractiveEngine(req) == null) {
            res.setHeader("LoginRequested", "true");
        } else {
            // A JSException's message is used as a message key with the exception's arguments. Any
            // other exception gets the generic ADH_107_AJAX_ERROR text. The text goes in the
            // "adhocException" header and the exception is logged.
            if (e instanceof JSException) {
                JSException jse = (JSException) e;
                String message = messages.getMessage(jse.getMessage(), jse.getArgs(), exContext(req).getLocale());
                res.setHeader("adhocException", message);
                log.error("ad hoc controller exception: " + message, e);
            } else {
                res.setHeader("adhocException", messages.getMessage("ADH_107_AJAX_ERROR", new Object[0], exContext(req).getLocale()));
                log.error("ad hoc controller exception", e);
            }
        }
    }

    /**
     * The base class picks this overload for ExistingARUException because it matches the exception
     * type more closely than the general handler. The localized message gets "@@" for each
     * whitespace character, is URL-encoded and goes in "fileExistsException".
     */
    public void handleException(HttpServletRequest req, HttpServletResponse res, ExistingARUException e) {
        String errorMessage = messages.getMessage("ADH_160_FILE_EXISTS", new Object[]{e.getPath()}, exContext(req).getLocale());

        errorMessage = errorMessage.replaceAll("\\s", DELIMITER);
        String encoded;
        try {
            encoded = URLEncoder.encode(errorMessage, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e1) {
            encoded = errorMessage; //should never get here
            log.error("ad hoc controller exception", e1);
        }

        res.setHeader("fileExistsException", encoded);
    }

    /**
     * Same encoding as the single-clash handler, using the multiple-match message and the
     * "multipleFileExistException" header.
     */
    public void handleException(HttpServletRequest req, HttpServletResponse res, MultipleExistingARUException e) {
        String errorMessage = messages.getMessage("ADH_160A_NULTIPLE_FILE_EXIST", new Object[]{e.getPath()}, exContext(req).getLocale());
        errorMessage = errorMessage.replaceAll("\\s", DELIMITER);
        String encoded;
        try {
            encoded = URLEncoder.encode(errorMessage, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e1) {
            encoded = errorMessage; //should never get here
            log.error("ad hoc controller exception", e1);
        }

        res.setHeader("multipleFileExistException", encoded);
    }


    public ModelAndView setPreviewSize(HttpServletRequest req, HttpServletResponse res) throws Exception {

        // Checkpoint first, then read its id, then change the state. If rendering fails,
        // generateReport rolls the state back to this checkpoint.
        saveCheckpoint(req);

        String actionID = getRollbackActionId(req);

        // The size parameter is passed as a string and the state interprets it.
        getState(req).setMaxRows(getStringParam(req, "size"));

        return generateReport(req, actionID, true);
    }

    /**
     * Follows the same checkpoint, change and render-with-rollback pattern as the other layout
     * setters. The "s" parameter is passed through unparsed.
     */
    public ModelAndView setPaperSize(HttpServletRequest req, HttpServletResponse res) throws Exception {

        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);
        getState(req).setPaperSize(getStringParam(req, "s"));

        return generateReport(req, actionID, true);
    }

    /**
     * The "o" parameter is handed to the state unchanged.
     */
    public ModelAndView setPageOrientation(HttpServletRequest req, HttpServletResponse res) throws Exception {

        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);
        getState(req).setPageOrientation(getStringParam(req, "o"));

        return generateReport(req, actionID, true);
    }


    /**
     * The title is URI-decoded. Page dimensions are recalculated after the title changes, before
     * rendering.
     */
    public ModelAndView setTitle(HttpServletRequest req, HttpServletResponse res) throws Exception {

        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);
        getState(req).setTitle(getEncodedStringParam(req, "l"));
        getState(req).calculatePageDimensions();
        return generateReport(req, actionID, true);
    }


    /**
     * Toggles the title bar on the unified state. It is undoable like the other layout actions.
     */
    public ModelAndView toggleTitleBar(HttpServletRequest req, HttpServletResponse res) throws Exception {

        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);
        getUnifiedState(req).toggleTitleBar();
        return generateReport(req, actionID, true);
    }

    /**
     * Pivots the layout using the engine's categorizer factory. A render failure restores the
     * checkpoint.
     */
    public ModelAndView pivot(HttpServletRequest req, HttpServletResponse res) throws Exception {
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);
        getUnifiedState(req).pivot(engineService.getCategorizerFactory());
        return generateReport(req, actionID, true);
    }


    /**
     * The "datasize" value is passed raw and is not URI-decoded.
     */
    public ModelAndView toggleAdhocDataSetSize(HttpServletRequest req, HttpServletResponse res) throws Exception {
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);
        getState(req).setDataSize(req.getParameter("datasize"));
        return generateReport(req, actionID, true);
    }

    /**
     * Sets any state property named by the request. For example, "typeOfViewChange", which
     * checkSaveDataView later reads, can be set here.
     */
    public ModelAndView setProperty(HttpServletRequest req, HttpServletResponse res) throws Exception {
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);
        AdhocState state = getState(req);
        state.setProperty(getStringParam(req, "name"), getStringParam(req, "value"));
        return generateReport(req, actionID, true);
    }

    // stores the display manager visibility in the session
    public ModelAndView toggleDisplayManager(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String actionID = Thread.currentThread().getStackTrace()[1].getMethodName();
        String name = getStringParam(req, "name");
        String value = getStringParam(req, "value");

        if ("showDisplayManager".equals(name)) {
            setSessionAttribute(name, value, req);
        }
        return generateReport(req, actionID, true);
    }

    /**
     * Values are fetched only when a field name is given. Otherwise the JSON model is empty. Limit
     * and offset are optional and become null when missing or empty.
     */
    public ModelAndView getFieldValues(HttpServletRequest req, HttpServletResponse res) throws Exception {

        String filterColumn = getEncodedStringParam(req, FIELD_NAME);
        Integer limit = getOptionalIntParam(req, LIMIT);
        Integer offset = getOptionalIntParam(req, OFFSET);
        String criteria = getOptionalEncodedStringParam(req, CRITERIA);
        boolean skipGetTotal = Boolean.parseBoolean(getOptionalEncodedStringParam(req, CRITERIA));

        AdhocFilterAvailableValues fieldValues = null;
        Map<String, Object> model = new HashMap<String, Object>();

        if (filterColumn != null && filterColumn.length() > 0) {
            fieldValues = getAdhocFilterAvailableValues(req, filterColumn, limit, offset, criteria, skipGetTotal);
            model.put("data", fieldValues.getData());
            model.put("total", fieldValues.getTotal());
        }

        return new ModelAndView(createJsonView(), model);
    }

    /**
     * The provider works on a clone of the session engine, so querying filter values does not
     * alter the engine the session renders from.
     */
    protected AdhocFilterAvailableValues getAdhocFilterAvailableValues(HttpServletRequest req, String filterColumn, Integer limit, Integer offset, String criteria, boolean skipGetTotal) throws Exception {

        InteractiveDataLayoutEngine sessionIEngine = (InteractiveDataLayoutEngine) getSessionAttribute("engine", req);
        InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine) sessionIEngine.clone();
        AdhocFilterValuesProvider filterValuesService = new AdhocFilterValuesProviderFactory(iEngine.getState(), iEngine.getAdhocEngine(), iEngine.getTimeZone(), iEngine).getAdhocFilterValuesProvider(filterColumn, criteria);

        return filterValuesService.getFilterValues(filterColumn, offset, limit, criteria, skipGetTotal);
    }

    /**
     * Returns an empty list when no field is named. Otherwise a clone of the session engine
     * supplies the list, so the session engine is untouched.
     */
    public ModelAndView getMaxMinValues(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String filterColumn = getEncodedStringParam(req, FIELD_NAME);
        List<String> maxMinValues = new ArrayList<String>(2);
        if (!StringUtils.isEmpty(filterColumn)) {
            InteractiveDataLayoutEngine sessionIEngine = (InteractiveDataLayoutEngine) getSessionAttribute("engine", req);
            InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine) sessionIEngine.clone();
            maxMinValues = iEngine.getMaxMinValues(filterColumn);
        }
        return new ModelAndView(createJsonView(), "maxMin", maxMinValues);
    }

    public ModelAndView changeFieldAttributeOrMeasure(HttpServletRequest req, HttpServletResponse res) throws Exception {
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        // Names are comma-separated. Each is switched to a measure when type equals "measures",
        // ignoring case, and to an attribute otherwise.
        String[] names = getEncodedStringParam(req, "name").split(",");
        String type = getEncodedStringParam(req, "type");
        boolean toMeasure = type.equalsIgnoreCase("measures");

        for (String name : names) {
            getUnifiedState(req).getFieldManager().changeFieldAttributeOrMeasure(name, toMeasure, true);
        }

        // After the switch, the available-fields model and the field trees are rebuilt. The trees
        // are stored in the session under the keys the helper returns.
        InteractiveDataLayoutEngine iEngine = getDataLayoutInteractionEngine(req);
        iEngine.populateViewModelAvailableFields();

        Map<String, Object> trees = engineService.getAdhocHelper().getAdhocTrees(iEngine, engineService);
        for (Map.Entry<String, Object> entry : trees.entrySet()) {
            req.getSession().setAttribute(entry.getKey(), entry.getValue());
        }

        return generateReport(req, actionID, true);
    }

    /**
     * The strategy is rebuilt from the session engine's current state on each call, so it reflects
     * changes made earlier in the same request only if they are already in that state.
     */
    protected AdhocDataStrategy getStrategy(HttpServletRequest req) throws Exception {
        InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine) getSessionAttribute("engine", req);
        return getEngine().getDataStrategy(iEngine.getState());
    }

    public ModelAndView addAdhocFilter(HttpServletRequest req, HttpServletResponse res) throws Exception {
        AdhocDataStrategy strategy = getStrategy(req);
        AdhocUnifiedState state = getUnifiedState(req);

        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        String[] fieldNames = getEncodedStringParams(req, ADD_ADHOC_FILTER_EXPRESSION);
        AdhocUnifiedState adhocState = getUnifiedState(req);

        // A field already bound to a report parameter cannot also get a dynamic filter. Only the
        // first requested field is checked.
        if (fieldNames.length > 0) {
            //find if filter column is used as report parameter
            if (adhocState.getReportParameters() != null && adhocState.getReportParameters().containsKey(fieldNames[0])) {
                String message = getMessages().getMessage("ADH_1224_DYNAMIC_FILTER_ERR_MESSAGE_USED_IN_PARAM", null, LocaleContextHolder.getLocale());
                throw new JSException(message);
            } else {

                // The sub-filter list is initialised from the state and parameter values before
                // any filter is added. Each field then gets its default filter expression.
                strategy.initSubFilterList(adhocState, adhocState.getReportParameterValues());
                for (String fieldName : fieldNames) {
                    try {
                        ExpressionEvaluator evaluator = strategy.getExpressionEvaluator();
                        Field field = adhocState.findField(fieldName);
                        Expression defaultFilterExpr = engineService.getDefaultFilterConstructor().getDefaultFilterExpression(field, evaluator, strategy);
                        adhocState.addSubFilter(new SubFilter(SubFilter.Source.DYNAMIC, null, null, defaultFilterExpr));
                    } catch (Exception exception) {
                        log.error("Fatal exception caught when adding filter to state \n", exception);
                        exception.printStackTrace();
                    }
                }
            }
        }
        // A fresh filter status code lets undo, redo and rollback detect through
        // isFilterPanelUpdateable that the filter panel needs refreshing.
        state.setFilterStatusCode(AdhocAction.getUUID());
        return generateReportFilterPanel(req, res, actionID, true);
    }

    public ModelAndView editAdhocFilter(HttpServletRequest req, HttpServletResponse res) throws Exception {

        AdhocDataStrategy strategy = getStrategy(req);
        AdhocUnifiedState state = getUnifiedState(req);

        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        // Reads the filter id and JSON from the request. Malformed JSON is logged and ignored
        // rather than failing the request.
        editSingleAdhocFilterInState(req, strategy);

        state.setFilterStatusCode(AdhocAction.getUUID());
        return generateReportFilterPanel(req, res, actionID, true);
    }

    /**
     * Applies every edited filter and the complex expression in one request. Failures are
     * collected into a JSON body and answered with status 406 instead of rendering. On success,
     * the filter status code changes and the report renders with rollback to this request's
     * checkpoint.
     */
    public ModelAndView applyAdhocFiltersAndExpression(HttpServletRequest req, HttpServletResponse res) throws Exception {

        AdhocDataStrategy strategy = getStrategy(req);
        AdhocUnifiedState state = getUnifiedState(req);

        saveCheckpoint(req);
        Map<String, Object> errors = new HashMap<String, Object>();

        try {
            bulkEditAdhocFiltersInState(req, strategy);
            editComplexExpression(req, res);
        } catch (DomELParsingException e) {
            if (e.getCause() != null) {
                log.warn("exception while parsing the complex expression", e.getCause());
            }
            // Parsing errors of the complex expression are localized through the exception's own
            // message lookup and returned under complexFilterError.
            errors.put(COMPLEX_FILTER_ERROR, e.getMessage(getMessages(), ""));
        } catch (RuntimeException e) {
            // A NumberFormatException two causes deep is reported as a fixed "Incorrect Number
            // format" text. Other runtime errors pass their own message.
            if (e.getCause() != null && e.getCause().getCause() instanceof NumberFormatException) {
                errors.put("editFilterError", "Incorrect Number format");
            } else {
                errors.put("editFilterError", e.getMessage());
            }
        } catch (Exception e) {
            log.error("Fatal exception caught when editing filter in state \n", e);
            errors.put("editFilterError", e.getMessage());
        }

        if (errors.size() > 0) {
            res.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            return new ModelAndView(createJsonView(), errors);
        } else {
            state.setFilterStatusCode(AdhocAction.getUUID());
            // The rollback id is read only on success, right before rendering.
            String actionID = getRollbackActionId(req);
            return generateReport(req, actionID, true);
        }
    }

    public ModelAndView deleteAdhocFilter(HttpServletRequest req, HttpServletResponse res) throws Exception {

        AdhocDataStrategy strategy = getStrategy(req);
        AdhocUnifiedState state = getUnifiedState(req);

        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);


        String filterId = getStringParam(req, FILTER_POD_ID);
        // Input controls are removed before the filter, because the lookup of their names needs
        // the filter to still be in the raw sub-filter map.
        deleteAdhocInputControl(req, state.getRawSubFilterMap(), filterId);
        deleteAdhocFilterInState(filterId, strategy, state);
        state.setFilterStatusCode(AdhocAction.getUUID());
        return generateReportFilterPanel(req, res, actionID, true);
    }


    /**
     * Keeps a placeholder measure named "_artificial" at position 0 exactly when table totals are
     * shown and there is a group. Calling it repeatedly is harmless, because it inserts or removes
     * only when the current state differs.
     */
    protected void updateArtificialColumnPresence(AdhocUnifiedState state) {

        boolean firstColumnArtificial = state.isFirstMeasureArtificial();
        if (state.isShowTableTotals() && state.hasGroup()) {
            if (!firstColumnArtificial) {
                state.insertMeasure(0, "_artificial");
            }
        } else {
            if (firstColumnArtificial) {
                state.removeMeasure(0);
            }
        }
    }

    /**
     * Spacer columns keep their summary setting. Every other column shows a summary exactly when
     * totals are on. The artificial column is then added or removed to match.
     */
    protected void toggleDetailsMode(HttpServletRequest req, AdhocUnifiedState state, boolean showDetails, boolean showTotals) {

        state.setShowTableDetails(showDetails);
        state.setShowTableTotals(showTotals);
        for (AdhocColumn col : state.getColumns()) {
            if (!col.getIsSpacer()) {
                col.setShowSummary(showTotals);
            }
        }
        updateArtificialColumnPresence(state);
    }

    /**
     * Removes the Adhoc InputControls (used to define Adhoc Filters) referenced in the currently edited report.
     */
    protected void deleteAllFilterInputControls(HttpServletRequest req, final AdhocUnifiedState state) {
        // Uses the applied-filters map for the name lookup, whereas the single-filter delete paths
        // pass the raw sub-filter map.
        for (final SubFilter filter : state.getSubFilterList()) {
            deleteAdhocInputControl(req, state.getAppliedFiltersMap(), filter.getId());
        }
    }

    /**
     * Removes the Adhoc InputControls of the given filter from the currently edited report.
     */
    protected void deleteAdhocInputControl(HttpServletRequest req, Map<String, SubFilter> subFilterMap, final String filterId) {
        final AdhocDataView adhocReportUnit = (AdhocDataView) getSessionAttribute("adhocReport", req);
        // Does nothing without a data view in the session, for example before the first save.
        if (adhocReportUnit != null) {
            final List<String> subFiltersNames = findAdhocSubFiltersNames(req, subFilterMap, filterId);

            List resourceReferenceList = adhocReportUnit.getInputControls();
            // Keeps local input controls whose name is one of the filter's variable names. Those
            // references are removed from the list object returned by getInputControls.
            List resourceReferencesAssociatedWithFilter = (List) CollectionUtils.select(resourceReferenceList, new Predicate() {
                public boolean evaluate(Object object) {
                    if (object instanceof ResourceReference) {
                        ResourceReference rr = (ResourceReference) object;
                        if (rr.isLocal()) {
                            InputControl ic = (InputControl) rr.getLocalResource();
                            return subFiltersNames.contains(ic.getName());
                        }
                    }
                    return false;
                }
            });

            resourceReferenceList.removeAll(resourceReferencesAssociatedWithFilter);
        }
    }

    protected List<String> findAdhocSubFiltersNames(HttpServletRequest req, Map<String, SubFilter> subFilterMap, String filterId) {
        List<String> results = new ArrayList<String>();

        // An unknown filter id, or a filter without a parameterized expression, yields an empty
        // list.
        SubFilter subFilter = subFilterMap.get(filterId);

        String parameterizedExpressionString = subFilter != null ? subFilter.getParameterizedExpressionString() : null;
        if (parameterizedExpressionString != null) {
            try {
                AdhocDataStrategy strategy = getStrategy(req);
                ExpressionEvaluator eval = strategy.getExpressionEvaluator();
                // The parameterized expression is parsed and assumed to be an operator. Any parse
                // or cast failure is logged and the names gathered so far, none, are returned.
                Operator o = (Operator) eval.parseExpression(parameterizedExpressionString);
                results.addAll(getVariableNamesFromExpression(o));
            } catch (Exception e) {
                log.error("Can`t find filter name to associate with input control", e);
            }
        }

        return results;
    }

    /**
     * Walks the expression tree and collects variable names. For example, an operator over the
     * variable "a_1" and the range (x, y) gives ["a_1", "x", "y"]. Any other node type throws.
     */
    private List<String> getVariableNamesFromExpression(Expression expression) throws Exception {
        if (expression instanceof Operator) {
            List<String> results = new ArrayList<String>();
            for (final Expression operand : ((Operator) expression).getOperands()) {
                results.addAll(getVariableNamesFromExpression(operand));
            }
            return results;
        } else if (expression instanceof ResourceVariable) {
            // only names ending in "_<number>" are taken as filter input controls
            if (expression.toTranslatedString().matches("^.*_[\\d]+$")) {
                return Arrays.asList(expression.toTranslatedString());
            } else {
                return Collections.emptyList();
            }
        } else if (expression instanceof Variable) {
            return Arrays.asList(expression.toTranslatedString());
        } else if (expression instanceof Range) {
            Range range = (Range) expression;
            return Arrays.asList(range.getStart().toTranslatedString(), range.getEnd().toTranslatedString());
        } else {
            throw new Exception("Unexpected expression type");
        }
    }


    public ModelAndView deleteAllAdhocFilters(HttpServletRequest req, HttpServletResponse res) throws Exception {

        AdhocDataStrategy strategy = getStrategy(req);
        AdhocUnifiedState state = getUnifiedState(req);

        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        // The filter ids are copied before the loop, so deletions made through the state do not
        // touch the set being iterated.
        Set<String> filterIds = new HashSet<String>(state.getRawSubFilterMap().keySet());
        for (String filterId : filterIds) {
            deleteAdhocInputControl(req, state.getRawSubFilterMap(), filterId);
            state.deleteSubFilter(strategy.getExpressionEvaluator(), filterId);
        }
        state.setFilterStatusCode(AdhocAction.getUUID());
        return generateReportFilterPanel(req, res, actionID, true);
    }


    public ModelAndView resetAdhocFilter(HttpServletRequest req, HttpServletResponse res) throws Exception {
        AdhocDataStrategy strategy = getStrategy(req);
        AdhocUnifiedState state = getUnifiedState(req);

        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        // The reset is delegated to the session engine's compiled query. The full report is
        // rendered, not just the filter panel.
        resetAdhocFilterInState(req, strategy, state);
        state.setFilterStatusCode(AdhocAction.getUUID());
        return generateReport(req, actionID, true);
    }


    public ModelAndView toggleFilterPodState(HttpServletRequest req, HttpServletResponse res) throws Exception {

        String filterPodId = getStringParam(req, FILTER_POD_ID);
        AdhocUnifiedState state = getUnifiedState(req);
        // "complexShown" toggles visibility of the complex-filter pod and "complexFilter" toggles
        // whether it is minimized. Any other non-null id toggles that pod's presence in the
        // minimized-pod map.
        if (COMPLEX_FILTER_SHOWN.equals(filterPodId)) {
            state.setComplexFilterPodShown(!state.isComplexFilterPodShown());
        } else
            if (COMPLEX_FILTER_ID.equals(filterPodId)) {
                state.setComplexFilterPodMinimized(!state.isComplexFilterPodMinimized());
            } else if (filterPodId != null) {

                Map<String, String> filterPodStates = state.getFilterPodStates();

                if (filterPodStates.containsKey(filterPodId)) {
                    filterPodStates.remove(filterPodId);
                } else {
                    filterPodStates.put(filterPodId, filterPodId);
                }
                state.setFilterPodState(filterPodStates);


                // Only per-filter pod toggles take a checkpoint, and they take it after the
                // change. Returning null sends no view.
                saveCheckpoint(req);
            }
        return null;
    }

    public ModelAndView toggleFilterOperatorState(HttpServletRequest req, HttpServletResponse res) throws Exception {

        String filterPodId = getStringParam(req, FILTER_POD_ID);
        AdhocUnifiedState state = getUnifiedState(req);

        // A pod id present in the map means its alternate operator display is on. Toggling adds or
        // removes the id.
        Map<String, String> filterPodOperatorStates = state.getFilterPodOperatorStates();
        if (filterPodOperatorStates.containsKey(filterPodId)) {
            filterPodOperatorStates.remove(filterPodId);
        } else {
            filterPodOperatorStates.put(filterPodId, filterPodId);
        }
        state.setFilterPodOperatorStates(filterPodOperatorStates);


        saveCheckpoint(req);
        return null;
    }

    public ModelAndView minimizeAllAdhocFilterPods(HttpServletRequest req, HttpServletResponse res) throws Exception {

        AdhocUnifiedState state = getUnifiedState(req);
        Map<String, String> filterPodStates = new HashMap<String, String>();

        // Presence in the pod-state map means minimized, so every current filter id is added.
        Set<String> filterIds = state.getRawSubFilterMap().keySet();
        for (String key : filterIds) {
            filterPodStates.put(key, key);
        }
        state.setFilterPodState(filterPodStates);

        saveCheckpoint(req);
        return null;
    }


    public ModelAndView maximizeAllAdhocFilterPods(HttpServletRequest req, HttpServletResponse res) throws Exception {
        AdhocUnifiedState state = getUnifiedState(req);
        // An empty pod-state map means every filter pod is maximized.
        state.setFilterPodState(new HashMap<String, String>());
        saveCheckpoint(req);
        return null;
    }

    protected void editSingleAdhocFilterInState(HttpServletRequest req, final AdhocDataStrategy strategy) throws Exception {

        String id = getStringParam(req, ADHOC_FILTER_EXPRESSION_ID);
        String filterString = getStringParam(req, EDIT_ADHOC_FILTER_EXPRESSION);

        if (id != null && filterString != null) {
            try {
                JSONArray adhocFilter = new JSONArray(filterString);
                // Only the first element of the JSON array is used as the filter definition.
                if (adhocFilter.length() > 0) {
                    JSONObject object = (JSONObject) adhocFilter.get(0);
                    editAdhocFilterInState(id, object, req, strategy);
                }
            } catch (JSONException e) {
                log.warn("Unable to create JSON object for edit filter. \n  ", e);
            }
        }

    }

    /**
     * Each array element must carry "filterId" and "filterExpression". The expression is itself a
     * JSON array whose first element defines the filter. JSON errors are logged and rethrown,
     * which applyAdhocFiltersAndExpression turns into an error response.
     */
    protected void bulkEditAdhocFiltersInState(HttpServletRequest req, final AdhocDataStrategy strategy) throws Exception {

        String adhocFiltersJson = getStringParam(req, "adhocFilters");
        try {
            JSONArray filtersJson = new JSONArray(adhocFiltersJson);
            for (int i = 0; i < filtersJson.length(); i++) {
                JSONObject adhocFilterJson = (JSONObject) filtersJson.get(i);
                String id = adhocFilterJson.getString(ADHOC_FILTER_EXPRESSION_ID);
                String filterExpression = adhocFilterJson.getString("filterExpression");
                if (id != null && filterExpression != null) {
                    JSONArray filterStringJson = new JSONArray(filterExpression);
                    if (filterStringJson.length() > 0) {
                        JSONObject object = (JSONObject) filterStringJson.get(0);
                        editAdhocFilterInState(id, object, req, strategy);
                    }
                }

            }

        } catch (JSONException e) {
            log.warn("Unable to create JSON object for edit filter. \n  ", e);
            throw e;
        }

        // Filters are applied once, after all edits, not after each one.
        getUnifiedState(req).applyFilters();
    }

    protected void editAdhocFilterInState(String filterId, JSONObject adhocFilter, HttpServletRequest req, final AdhocDataStrategy strategy) throws Exception {

        ExpressionEvaluator evaluator = strategy.getAdhocData().getFieldExpressionEvaluator();

        ExpressionJSONConverter converter = new ExpressionJSONConverter(evaluator, messages);
        // The JSON is converted into an expression using the data's field evaluator and the
        // request's time zone.
        Expression filterExpression = converter.createExpressionObject(adhocFilter, null, JasperServerUtil.getTimezone(req));

        strategy.initSubFilterList(getUnifiedState(req), getUnifiedState(req).getReportParameterValues());

        SubFilter filter = new SubFilter(SubFilter.Source.DYNAMIC, filterId, null, filterExpression);
        // A filter with the same id is replaced. Its parameterized expression string is carried
        // over, so findAdhocSubFiltersNames can still find its input controls later.
        SubFilter oldFilter = getUnifiedState(req).getSubFilter(filterId);
        if (oldFilter != null) {
            filter.setParameterizedExpressionString(oldFilter.getParameterizedExpressionString());
        }

        getUnifiedState(req).setSubFilter(filter);

    }

    private void editComplexExpression(HttpServletRequest req, HttpServletResponse res) throws Exception {

        String expressionString = getEncodedStringParam(req, "complexFilterExpression");

        Expression expression = null;
        AdhocDataStrategy strategy = getStrategy(req);
        // A blank expression clears the complex filter. When validation returns null, the previous
        // complex filter is left as it was.
        if (expressionString == null || expressionString.trim().length() == 0) {
            getUnifiedState(req).setComplexFilter(null);
        } else {

            expression = getUnifiedState(req).validateComplexFilter(strategy.getExpressionEvaluator(), expressionString);
            if (expression != null) {
                getUnifiedState(req).setComplexFilter(new SubFilter(SubFilter.Source.TOP_LEVEL, null, null, expression));
            }
        }

    }

    protected void deleteAdhocFilterInState(String id, final AdhocDataStrategy strategy, final AdhocUnifiedState state) throws Exception {
        strategy.initSubFilterList(state, state.getReportParameterValues());

        Map<String, String> podStates = state.getFilterPodStates();

        // The pod's minimized flag is dropped along with the filter.
        if (podStates.containsKey(id)) {
            podStates.remove(id);
        }

        state.deleteSubFilter(strategy.getExpressionEvaluator(), id);

    }

    protected void resetAdhocFilterInState(HttpServletRequest req, final AdhocDataStrategy strategy, final AdhocUnifiedState state) throws Exception {
        getDataLayoutInteractionEngine(req).getCompiledQuery().resetSubFilters(state);
    }

    /**
     * Opens an "adHocEditing" audit event with the report execution start time. generateReport
     * later adds properties to the event and closes it.
     */
    protected void createAuditEvent(final long startTime) {
        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() {
                AuditEvent auditEvent = auditContext.createAuditEvent("adHocEditing");
                auditContext.addPropertyToAuditEvent("reportExecutionStartTime", new Date(startTime), auditEvent);
            }
        });
    }

    protected void createAuditEvent() {
        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() {
                auditContext.createAuditEvent("adHocEditing");
            }
        });
    }

    protected void addRequestPropertiesToAuditEvent(final HttpServletRequest req) throws Exception {
        auditContext.doInAuditContext("adHocEditing", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                // The session's "reportURI" wins. Otherwise the field manager's report URI is
                // used. URIs starting with "/temp/" are audited as DataDefinerUnit and any others
                // as AdhocDataView.
                String reportUri = (String) getSessionAttribute("reportURI", req);
                AdhocUnifiedState state = getUnifiedState(req);

                if (reportUri == null) reportUri = state.getFieldManager().getReportURI();
                if (reportUri != null) {
                    auditEvent.setResourceUri(reportUri);
                    if (reportUri.startsWith("/temp/")) {
                        auditContext.setResourceTypeToAuditEvent(DataDefinerUnit.class.getName(), auditEvent);
                    } else {
                        auditContext.setResourceTypeToAuditEvent(AdhocDataView.class.getName(), auditEvent);
                    }
                }
                // Adds the current request's action, the monitor's hash code as the session id,
                // the audit step id, and one "filter" property per sub-filter expression.
                auditContext.addPropertyToAuditEvent("adhocAction", AdhocMonitorHolder.getRequestInfo().getAction(), auditEvent);
                auditContext.addPropertyToAuditEvent("adhocSessionId", AdhocMonitorHolder.getMonitor().hashCode(), auditEvent);
                auditContext.addPropertyToAuditEvent("adhocStepId", AdhocMonitorHolder.getMonitor().getAuditStepId(), auditEvent);

                List<SubFilter> subFilters = state.getSubFilterList();
                if (subFilters != null && !subFilters.isEmpty()) {
                    for (SubFilter subFilter : subFilters) {
                        auditContext.addPropertyToAuditEvent("filter", subFilter.getExpressionString(), auditEvent);
                    }
                }
            }
        });
    }

    protected void addStrategyParamsToAuditEvent(final AdhocDataStrategy strategy, final CompiledQuery compiledQuery) {
        auditContext.doInAuditContext("adHocEditing", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.addPropertyToAuditEvent("dataSource", strategy.getAdhocData().getDataSourceURI(), auditEvent);
                String queryText = null;
                // When the query text cannot be obtained, the "domainQuery" property is left out
                // and the audit still records the data source.
                try {
                    queryText = compiledQuery.getQueryText();
                } catch (Exception exc) {
                    // ignore this exc - returned query text will be null in this case
                }
                if (queryText != null) {
                    auditContext.addPropertyToAuditEvent("domainQuery", queryText, auditEvent);
                }
            }
        });
    }

    /**
     * Execution time is measured from startTime to when the event is closed. The rendering times
     * and the dataset size are passed in by generateReport.
     */
    protected void closeAuditEvent(final long startTime, final long renderingStartTime, final long renderingTime, final long datasetSize) {
        auditContext.doInAuditContext("adHocEditing", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.addPropertyToAuditEvent("reportExecutionTime", System.currentTimeMillis() - startTime, auditEvent);
                auditContext.addPropertyToAuditEvent("reportRenderingStartTime", new Date(renderingStartTime), auditEvent);
                auditContext.addPropertyToAuditEvent("reportRenderingTime", renderingTime, auditEvent);
                auditContext.addPropertyToAuditEvent("reportDatasetSize", datasetSize, auditEvent);
                auditContext.closeAuditEvent(auditEvent);
            }
        });
    }

    protected void closeAuditEvent() {
        auditContext.doInAuditContext("adHocEditing", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.closeAuditEvent(auditEvent);
            }
        });
    }

    /**
     * Renders. On failure, when rollback is asked for, it first restores the checkpoint named by
     * actionID and then rethrows the original exception.
     */
    protected ModelAndView generateReport(final HttpServletRequest req, String actionID,
                                          boolean rollBackActionIfFail) throws Exception {
        try {
            return generateReport(req);
        } catch (Exception ex) {
            if (rollBackActionIfFail) {
                rollBackToActionIDCheckPoint(req, actionID);
            }
            throw ex;
        }
    }

    protected ModelAndView generateReport(final HttpServletRequest req) throws Exception {
        // Opens the audit event, renders on a clone of the session engine, copies the row and
        // derived state back into the session engine, and closes the event. A failed render leaves
        // the event open and the session engine's row state unchanged.
        final long startTime = System.currentTimeMillis();
        createAuditEvent(startTime);
        addRequestPropertiesToAuditEvent(req);

        InteractiveDataLayoutEngine sessionIEngine = (InteractiveDataLayoutEngine) getSessionAttribute("engine", req);
        InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine) sessionIEngine.clone();
        // The clone reads rows from 0 up to the configured result-set row limit.
        iEngine.setStartDataRow(0);
        iEngine.setMaxDataRows(getEngine().getSlConfig().getMaxResultSetRows());
        AdhocDataStrategy strategy = getEngine().getDataStrategy(iEngine.getState());
        addStrategyParamsToAuditEvent(strategy, sessionIEngine.getCompiledQuery());

        final long renderingStartTime = System.currentTimeMillis();
        // The repository context is set for the render and reset in finally, so it is restored
        // even when rendering throws.
        RepositoryContextHandle repositoryContextHandle = getEngine().setThreadRepositoryContext(exContext(req), null, getEngine().getResourceURIForTenantLookup(iEngine.getState().getFieldManager()));
        ModelAndView result;
        try {
            result = iEngine.getInteractiveReport(strategy, req);
            final long renderingTime = System.currentTimeMillis() - renderingStartTime;
            sessionIEngine.updateRowState(iEngine);
            sessionIEngine.updateDerivedState(iEngine);
            closeAuditEvent(startTime, renderingStartTime, renderingTime, iEngine.getDatasetSize());

        } finally {
            getEngine().resetThreadRepositoryContext(repositoryContextHandle);
        }
        return result;
    }

    protected ModelAndView generateCalcFieldResponse(final HttpServletRequest req) throws Exception {
        return new ModelAndView(CALCULATED_FIELDS_PAGE, "viewModel", generateCalcFieldModel(req));
    }

    /**
     * Builds the calculated-fields page model from the session engine: the available-fields JSON,
     * the undo and redo flags, and the new calculated field's name when one is stored in the
     * session.
     */
    protected Map<String, Object> generateCalcFieldModel(final HttpServletRequest req) throws Exception {
        final InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine) getSessionAttribute("engine", req);
        final Boolean canUndo = ((AdhocUnifiedState) iEngine.getState()).getUndoManager().canUndo();
        final Boolean canRedo = ((AdhocUnifiedState) iEngine.getState()).getUndoManager().canRedo();
        Map<String, Object> model = new HashMap<String, Object>();
        iEngine.populateViewModelAvailableFields();
        model.put("allColumns", ((DataLayoutViewModel) iEngine.getViewModel()).getAvailableFieldsJSON());
        model.put("canUndo", canUndo);
        model.put("canRedo", canRedo);

        BaseField field = (BaseField) getSessionAttribute(NEW_CALC_FIELD_OBJ, req);
        if (field != null) {
            model.put("newCalcFieldName", field.getName());
        }
        return model;
    }

    public ModelAndView fetchPromptableFilterInfo(HttpServletRequest req, HttpServletResponse res) throws Exception {
        return new ModelAndView(AJAX_RESPONSE_VIEW, "ajaxResponseModel", generatePromptableFilterInfo(req));
    }

    private Object generatePromptableFilterInfo(HttpServletRequest req) throws Exception {


        InteractiveEngine iEngine = (InteractiveEngine) getSessionAttribute("engine", req);
        AdhocState state = iEngine.getState();

        StringBuffer sb = new StringBuffer();
        sb.append(getDisplayStringForPromptableParameters(iEngine, state, exContext(req).getLocale(), JasperServerUtil.getTimezone(req)));

        return sb.toString();
    }

    /**
     * Lists only parameters that have an input control, as "label: value" with spaces turned into
     * &nbsp; and entries separated by <br>. A collection is shown as "{a, b}". Other values go
     * through the engine's formatter. Values over 32 characters are cut to 30 plus "...", so a
     * 40-character value becomes 33 characters.
     */
    public String getDisplayStringForPromptableParameters(InteractiveEngine iEngine, AdhocState state, Locale locale, TimeZone tz) throws Exception {
        StringBuffer sb = new StringBuffer();

        Map valueMap = state.getReportParameterValues();
        Iterator keysIt = valueMap.keySet().iterator();
        while (keysIt.hasNext()) {
            String paramName = (String) keysIt.next();
            //only parameters with an input control are displayed
            if (state.getReportParameters().get(paramName).getInputControl() != null) {
                Object rawValue = valueMap.get(paramName);
                String value;
                if (rawValue instanceof Collection) {
                	//format multi-select values
                	StringBuffer multiSelectBuffer = new StringBuffer();
                	multiSelectBuffer.append("{");
                	
                	Iterator valueIt = ((Collection)rawValue).iterator();
                	while (valueIt.hasNext()) {
                		Object nextElem = valueIt.next();
                		multiSelectBuffer.append(nextElem);
                		if (valueIt.hasNext()) multiSelectBuffer.append(", ");
                	}
                	
                	multiSelectBuffer.append("}");
                	value = multiSelectBuffer.toString();
                } else {
                	value = getEngine().formatValue(rawValue, null, rawValue.getClass().getName(), locale, tz, true);
                }
                if (value.length() > 32) {
                    value = value.substring(0, 30) + "...";
                }
                String paramLabel = state.getReportParameters().get(paramName).getInputControl().getLabel();
                // A label already ending in ":" gets only a non-breaking space before the value,
                // so no second colon is added.
                String joiningString = paramLabel.endsWith(":") ? "&nbsp;" : ":&nbsp;";
                sb.append(paramLabel.replace(" ", "&nbsp;") + joiningString + value.replace(" ", "&nbsp;"));

                // The separator depends on whether any parameter follows, including ones without
                // an input control.
                if (keysIt.hasNext()) {
                    sb.append("<br>");
                }
            }
        }
        return sb.toString();

    }


    public ModelAndView loadState(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Renders the session's current state without changing it.
        return generateReport(req);
    }

    protected AdhocState getState(HttpServletRequest req) {
        final InteractiveEngine iEngine = getInteractiveEngine(req);
        return iEngine.getState();
    }

    protected AdhocUnifiedState getUnifiedState(HttpServletRequest req) {
        final InteractiveEngine iEngine = getInteractiveEngine(req);
        // The cast assumes the session engine's state is an AdhocUnifiedState, as the undoable
        // handlers require.
        return (AdhocUnifiedState) iEngine.getState();
    }

    protected boolean isTableMode(HttpServletRequest req) {
        return getState(req).forTable();
    }

    protected InteractiveEngine getInteractiveEngine(HttpServletRequest req) {
        return (InteractiveEngine) getSessionAttribute("engine", req);
    }

    protected InteractiveEngine getInteractiveChartEngine(HttpServletRequest req) {
        // Returns null in this class.
        return null;
    }

    protected int getIntParam(HttpServletRequest req, String paramName) {
        // Throws NumberFormatException when the parameter is missing or not an integer.
        return Integer.parseInt(req.getParameter(paramName));
    }

    protected Integer getOptionalIntParam(HttpServletRequest req, String paramName) {
        String parameter = req.getParameter(paramName);
        // Missing or empty values give null. Any other non-numeric value throws
        // NumberFormatException.
        return (parameter != null && !parameter.isEmpty()) ? Integer.parseInt(parameter) : null;
    }

    protected int getFullMeasureIndex(HttpServletRequest req, String paramName) throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) getInteractiveEngine(req).getState();
        // Turns an index among valid measures into the full measure index the state uses.
        return state.getFullMeasureIndexForValidMeasure(Integer.parseInt(req.getParameter(paramName)));
    }

    protected boolean getBooleanParam(HttpServletRequest req, String paramName) {
        // Only a case-insensitive "true" gives true. Missing values give false.
        return Boolean.valueOf(req.getParameter(paramName)).booleanValue();
    }

    /**
     * Parses a comma-separated list. For example, "1,2,3" gives [1, 2, 3].
     */
    protected int[] getIntArrayParam(HttpServletRequest req, String paramName) {
        String value = req.getParameter(paramName);
        String[] parts = value.split(",");
        if (parts != null) {
            int[] ret = new int[parts.length];
            for (int i = 0; i < parts.length; i++) ret[i] = Integer.parseInt(parts[i]);
            return ret;
        } else {
            return new int[0];
        }
    }

    protected String getStringParam(HttpServletRequest req, String paramName) {
        return req.getParameter(paramName);
    }

    protected String getEncodedStringParam(HttpServletRequest req, String paramName) {
        // Every value read through this method is passed through CipherUtil.uriDecode.
        return CipherUtil.uriDecode(getStringParam(req, paramName));
    }

    /**
     * Decodes only when the parameter is present and returns null otherwise.
     */
    protected String getOptionalEncodedStringParam(HttpServletRequest req, String paramName) {
        String stringParam = getStringParam(req, paramName);
        return stringParam != null ? CipherUtil.uriDecode(stringParam) : null;    }

    /**
     * Throws IllegalArgumentException naming the parameter when the decoded value is null.
     */
    protected String getRequiredEncodedStringParam(HttpServletRequest req, String paramName) {
        String value = getEncodedStringParam(req, paramName);
        if (value == null) {
            throw new IllegalArgumentException(paramName + " param is null");
        }

        return value;
    }
    
    /**
     * Decodes each value of a multi-valued parameter and keeps the request order.
     */
    protected String[] getEncodedStringParams(HttpServletRequest req, String paramName) {
        List<String> params  = new ArrayList<String>();
    	String[] rawParams = req.getParameterValues(paramName);
        for (String p: rawParams) params.add(CipherUtil.uriDecode(p));
        return params.toArray(new String[params.size()]);
    }
    
    /**
     * Throws when the parameter yields no values.
     */
    protected String[] getRequiredEncodedStringParams(HttpServletRequest req, String paramName) {
        String[] encodedStringParams = getEncodedStringParams(req, paramName);
        if (encodedStringParams.length == 0) {
            throw new IllegalArgumentException(paramName + " param is empty array");
        }

        return encodedStringParams;
    }    
 
    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public AdhocEngineServiceImpl getEngine() {
        return engineService;
    }

    public void setEngine(AdhocEngineServiceImpl engine) {
        this.engineService = engine;
    }

    protected ExecutionContext exContext(HttpServletRequest req) {
        // Combines the request's time zone with the thread's current locale into the execution
        // context passed to repository and engine calls.
        final TimeZone tz = JasperServerUtil.getTimezone(req);
        final Locale loc = LocaleContextHolder.getLocale();
        return JasperServerUtil.getExecutionContext(loc, tz);

    }

    public MessageSource getMessages() {
        return messages;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    public SessionObjectSerieAccessor getDrillThroughRSAccessor() {
        return drillThroughRSAccessor;
    }

    public void setDrillThroughRSAccessor(SessionObjectSerieAccessor drillThroughRSAccessor) {
        this.drillThroughRSAccessor = drillThroughRSAccessor;
    }

    public ModelAndView setTheme(HttpServletRequest req, HttpServletResponse res) throws Exception {

        // The checkpoint and render happen only for states that show a chart. For other states the
        // theme is changed and null is returned without rendering. Rollback is requested only when
        // a checkpoint was taken.
        String actionID = null;
        if (getState(req).showsChart()) {
            saveCheckpoint(req);
            actionID = getRollbackActionId(req);
        }
        getState(req).setTheme(getStringParam(req, "t"));

        if (getState(req).showsChart())
            return generateReport(req, actionID, actionID != null);
        else
            return null;
    }

    public ModelAndView toggleMargins(HttpServletRequest req, HttpServletResponse res) throws Exception {

        // Undoable margin toggle. A render failure restores the state before the toggle.
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);
        getState(req).toggleMargins();
        return generateReport(req, actionID, true);
    }


    public Resource getConfig() {
        return config;
    }

    public void setConfig(Resource config) {
        this.config = config;
    }

    public ModelAndView getReport(HttpServletRequest req, HttpServletResponse res) throws Exception {
        return generateReport(req);
    }

    /**
     * Same session entry as getInteractiveEngine, cast to the data-layout engine type.
     */
    protected InteractiveDataLayoutEngine getDataLayoutInteractionEngine(HttpServletRequest req) {
        return (InteractiveDataLayoutEngine) getSessionAttribute("engine", req);
    }

    public ModelAndView undo(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The undo manager supplies the state to move to, and applyRequestedState installs it.
        AdhocState nextState = (AdhocState) ((AdhocUnifiedState) getState(req)).nextUndo();
        return applyRequestedState(req, nextState);
    }


    public ModelAndView redo(HttpServletRequest req, HttpServletResponse res) throws Exception {
        AdhocState nextState = (AdhocState) ((AdhocUnifiedState) getState(req)).nextRedo();
        return applyRequestedState(req, nextState);
    }

    public ModelAndView undoAll(HttpServletRequest req, HttpServletResponse res) throws Exception {
        AdhocState nextState = (AdhocState) ((AdhocUnifiedState) getState(req)).undoAll();
        return applyRequestedState(req, nextState);
    }

    /**
     * Sets the filter-panel refresh flag when the filter status code differs between the current
     * and target states. It installs a clone of the target so later edits do not alter the object
     * the undo manager returned. The engine matching the target mode replaces the session entry,
     * and the report is rendered.
     */
    private ModelAndView applyRequestedState(HttpServletRequest req, AdhocState nextState) throws Exception {
        final InteractiveDataLayoutEngine iEngine = getDataLayoutInteractionEngine(req);
        AdhocUnifiedState currentState = (AdhocUnifiedState) iEngine.getState();
        iEngine.setFilterRestRequired(isFilterPanelUpdateable(currentState, (AdhocUnifiedState) nextState));
        iEngine.setState((AdhocUnifiedState) nextState.clone());
        setSessionAttribute("engine", interactiveEngineFactory.getInteractiveEngineForMode(nextState.getMode(), iEngine), req);
        return generateReport(req);
    }

    /*
     * Do roll back to the exact selected action Id
     */
    protected void rollBackToActionIDCheckPoint(HttpServletRequest req, String actionID) throws Exception {
        try {
            final InteractiveDataLayoutEngine iEngine = getDataLayoutInteractionEngine(req);
            AdhocUnifiedState currentState = (AdhocUnifiedState) iEngine.getState();
            AdhocState originalState = (AdhocState) currentState.getUndoManager().rollBack(actionID);
            iEngine.setFilterRestRequired(isFilterPanelUpdateable(currentState, (AdhocUnifiedState) originalState));
            iEngine.setState((AdhocUnifiedState) originalState.clone());
            setSessionAttribute("engine", interactiveEngineFactory.getInteractiveEngineForMode(originalState.getMode(), iEngine), req);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * All session access goes through SessionAttributeManager. removeSessionAttribute stores null
     * under the name instead of calling a remove method.
     */
    protected static void setSessionAttribute(String name, Object value, HttpServletRequest req) {
        SessionAttributeManager.getInstance().setSessionAttribute(name, value, req);
    }

    protected static void removeSessionAttribute(String name, HttpServletRequest req) {
        SessionAttributeManager.getInstance().setSessionAttribute(name, null, req);
    }

    protected static Object getSessionAttribute(String name, HttpServletRequest req) {
        return SessionAttributeManager.getInstance().getSessionAttribute(name, req);
    }


    /**
     * Builds the data-source selection tree. Items already used by the view are disabled, each
     * with a message explaining the use. The query tree and the schema tree providers are stored
     * in the session, and the response carries the schema tree JSON and the disabled nodes.
     */
    public ModelAndView loadSchemaPos(HttpServletRequest req, HttpServletResponse res) throws Exception {
        final AdhocUnifiedState state = getUnifiedState(req);
        final SemanticLayerDataSourceService sldss = (SemanticLayerDataSourceService) state.getFieldManager().getDataSourceService();
        final Schema schema = sldss.getSchema();
        final MessageSource ms = sldss.getBundles();
        final SchemaLabelResolver labelResolver = new SchemaLabelResolver(ms, repository);
        //list of labels of the criteria that make the pos disabled
        final Map<PresentationObject, String> usedPos = new HashMap<PresentationObject, String>();

        final String reportUri = (String) getSessionAttribute("reportURI", req);
        final AdhocMetadata originalData = engineService.getAdhocHelper().getAdhocMetadata(repository, engineService.getAdhocMetadataFactory(), reportUri);

        // find measures in the report
        for (AdhocColumn adhocColumn : state.getMeasures()) {
            for (Object po : schema.getPresentationObjectsHolder().getPresentationObjects().values()) {
                if (po instanceof Item) {
                    Item item = (Item) po;
                    if (adhocColumn.getName().equals(item.getFullId())) {
                        usedPos.put(item,
                                messages.getMessage("ADH_103_DISABLED_FIELD_USED_LAYOUT_MEASURE",
                                        null, exContext(req).getLocale()));
                    }
                }
            }
        }

        // find groups in the report
        for (AdhocGroup adhocGroup : state.getGroups()) {
            for (Object po : schema.getPresentationObjectsHolder().getPresentationObjects().values()) {
                if (po instanceof Item) {
                    Item item = (Item) po;
                    if (adhocGroup.getName().equals(item.getFullId())) {
                        // In crosstab mode, groups are reported as row groups. Other modes use the
                        // plain group message.
                        usedPos.put(item, messages.getMessage(state.getMode().equals("crosstab") ?
                                "ADH_103_DISABLED_FIELD_USED_LAYOUT_ROW_GROUP" :
                                "ADH_103_DISABLED_FIELD_USED_LAYOUT_GROUP",
                                null, exContext(req).getLocale()));
                    }
                }
            }
        }

        // find crosstab column  groups in the report
        if (state.getCrosstabState() != null) {
            for (AdhocGroup adhocGroup : state.getCrosstabState().getColumnGroups()) {
                for (Object po : schema.getPresentationObjectsHolder().getPresentationObjects().values()) {
                    if (po instanceof Item) {
                        Item item = (Item) po;
                        if (adhocGroup.getName().equals(item.getFullId())) {
                            usedPos.put(item, messages.getMessage("ADH_103_DISABLED_FIELD_USED_LAYOUT_COLUMN_GROUP",
                                    null, exContext(req).getLocale()));
                        }
                    }
                }
            }
        }


        // find items used in sorting
        for (AdhocTableSortField sortField : state.getSortFields()) {
            for (Object po : schema.getPresentationObjectsHolder().getPresentationObjects().values()) {
                if (po instanceof Item) {
                    Item item = (Item) po;
                    if (sortField.getFieldName().equals(item.getFullId())) {
                        usedPos.put(item, messages.getMessage("ADH_104_DISABLED_FIELD_USED_SORTING",
                                null, exContext(req).getLocale()));
                    }
                }
            }
        }

        // find items used in filters
        for (SubFilter subFilter : state.getSubFilterList()) {
            // Filter expressions are resolved against the schema's evaluator, and
            // SemanticDataService lists the items they reference.
            Expression filter = subFilter.getExpression(schema.getEvaluator());

            for (PresentationObject po : SemanticDataService.getUsedItemsFromFilter(filter, schema)) {
                usedPos.put(po, messages.getMessage(
                        "ADH_105_DISABLED_FIELD_USED_FILTERS", null, exContext(req).getLocale()));
            }

        }

        // full dotted Ids of items used in calculated fields
        final Set<String> usedInCalcFields = new HashSet<String>();
        // Collects the field names that each field reports as used, which is what marks items
        // referenced by calculated fields.
        for (AdhocField adhocField : state.getFieldList()) {
            final Set<String> fieldNamesUsed = adhocField.getFieldNamesUsed();
            usedInCalcFields.addAll(fieldNamesUsed);
        }
        for (String adhocField : usedInCalcFields) {
            for (Object po : schema.getPresentationObjectsHolder().getPresentationObjects().values()) {
                if (po instanceof Item) {
                    Item item = (Item) po;
                    if (adhocField.equals(item.getFullId())) {
                        usedPos.put(item, messages.getMessage("ADH_106_DISABLED_FIELD_USED_CALC_FIELDS",
                                null, exContext(req).getLocale()));
                    }
                }
            }
        }

        final JSONObject disabledItems = new JSONObject();
        for (Map.Entry<PresentationObject, String> entry : usedPos.entrySet()) {
            disabledItems.put(entry.getKey().getId(), entry.getValue());
        }

        // generate trees for the model selection page


        List<AdhocField> adhocFields = state.getFieldList();

        List<PresentationObject> itemList = SemanticDataService.convertAdhocFieldsToPO(adhocFields, schema);
        List<PresentationObject> deletedPos = new ArrayList<PresentationObject>();
        List<PresentationObject> invalidPos = new ArrayList<PresentationObject>();

        // deletedPos and invalidPos are passed in as lists for SemanticDataService to fill. They
        // are not read afterwards here.
        List<PresentationObject> queryList = SemanticDataService.getItemsForQueryTree(itemList,
                null, schema, deletedPos, invalidPos);

        // try to get the labels (and/or tooltips) saved in original field properties
        SemanticDataService.resolveLabelsFromMetadata(queryList, originalData);

        SLSchemaTreeDataProvider queryTreeDataProvider = new AdhocSLSchemaTreeDataProvider(
                queryList, labelResolver, SemanticDataService.getConstantResourceIds(schema));
        // Tree order follows list position instead of any other ordering.
        queryTreeDataProvider.setUseListPositionForOrder(true);

        final String SL_QUERY_TREE_DATA_PROVIDER = "semantic-layer-query-tree-data-provider";
        req.getSession().setAttribute(SL_QUERY_TREE_DATA_PROVIDER, queryTreeDataProvider);


        // ------------------------------------

        final List<PresentationObject> rootList = SemanticDataService.getPosListFromSchema(schema);
        SemanticDataService.resolveLabelsFromMetadata(rootList, originalData);

        // leave only the relevant data islands in rootList
        // 1. selected POs without constants
        Set<String> constantsResourceIds = SemanticDataService.getConstantResourceIds(schema);
        Set<String> qryDataIslands = new HashSet<String>();
        for (PresentationObject po : queryList) {
            String island = po.getResourceId().split("\\.")[0];
            qryDataIslands.add(island);
        }

        // 2. select just one data island using existing constants
        String selectedDataIsland = null;

        // With constants in the schema, the island of the first selected non-constant field is
        // chosen. Without constants, the first selected field's island is used.
        if (constantsResourceIds.size() > 0) {
            // take the data island of the first selected field that is not a constant
            for (PresentationObject po : queryList) {
                if (!constantsResourceIds.contains(po.getResourceId())) {
                    selectedDataIsland = po.getResourceId().split("\\.")[0];
                    break;
                }
            }
        } else {
            // just select the first selected PO's data island
            selectedDataIsland = queryList.get(0).getResourceId().split("\\.")[0];
        }

        // 3. find used data island
        if (selectedDataIsland != null) {

            List<PresentationObject> unUsedDataIslands = new ArrayList<PresentationObject>();
            for (PresentationObject po : rootList) {
                String island = po.getResourceId().split("\\.")[0];
                // consider constants not belonging to selected data islands
                // always as used
                if (!island.equals(selectedDataIsland) && !constantsResourceIds.contains(po.getResourceId()))
                    unUsedDataIslands.add(po);
            }

            rootList.removeAll(unUsedDataIslands);
        }


        SLSchemaTreeDataProvider slTreeDataProvider = new AdhocSLSchemaTreeDataProvider(
                rootList, labelResolver, SemanticDataService.getConstantResourceIds(schema));
        slTreeDataProvider.setUseListPositionForOrder(true);

        // sending JSON response to the client
        JSONObject response = new JSONObject();
        // The response tree is built before the filter below is set, so the JSON holds the whole
        // trimmed tree. The provider kept in the session is then limited to the selected query
        // items.
        response.put("slSchemaTreeModel", new JSONObject(slTreeDataProvider.getNode(null, "/", Integer.MAX_VALUE - 1).toJSONString()));
        response.put("disabledNodes", disabledItems);

        slTreeDataProvider.setFilter(new ItemFilter(new ArrayList<String>(SemanticDataService.getTreeAsMap(queryList).keySet())));

        final String SL_TREE_DATA_PROVIDER = "semantic-layer-tree-data-provider";
        req.getSession().setAttribute(SL_TREE_DATA_PROVIDER, slTreeDataProvider);

        return new ModelAndView(AJAX_RESPONSE_VIEW, "ajaxResponseModel", new JSONArray().put(response).toString());
    }


    /**
     * Rebuilds the view's field list from the posted selection while keeping calculated fields.
     * Filters that no longer apply are removed, tree labels and sort order are stored on the first
     * field, and masks and trees are refreshed before an undoable render.
     */
    public ModelAndView setAdhocFields(HttpServletRequest req, HttpServletResponse res) throws Exception {
        final AdhocDataStrategy strategy = getStrategy(req);
        final AdhocUnifiedState state = getUnifiedState(req);
        final SemanticLayerDataSourceService sldss = (SemanticLayerDataSourceService) state.getFieldManager().getDataSourceService();
        final Schema schema = sldss.getSchema();
        final MessageSource ms = sldss.getBundles();
        final String reportUri = (String) getSessionAttribute("reportURI", req);
        final AdhocMetadata originalData = engineService.getAdhocHelper().getAdhocMetadata(repository, engineService.getAdhocMetadataFactory(), reportUri);
        final SchemaLabelResolver labelResolver = new SchemaLabelResolver(ms, repository);
        final String model = getEncodedStringParam(req, "selectedModel");
        final Map<String, Integer> orderMap = new HashMap<String, Integer>();
        final List<PresentationObject> pos = SemanticDataService.parseSelectedModel(schema, model, orderMap);

        //saving calculated fields
        final InteractiveDataLayoutEngine iEngine = getDataLayoutInteractionEngine(req);
        AdhocMetadata data = iEngine.getState().getFieldManager();
        List<AdhocField> calcFields = new ArrayList<AdhocField>();
        // Calculated fields are collected before the list is replaced and appended after the
        // selected fields, so they survive a change of selection.
        for (AdhocField adhocField : data.getFieldList()) {
            if (adhocField.isCalculated()) {
                calcFields.add(adhocField);
            }
        }

        List<AdhocField> newAdhocFields = SemanticDataService.convertPosToAdhocFields(pos, schema, labelResolver, "");
        for (AdhocField calcField : calcFields) {
            newAdhocFields.add(calcField);
        }

        // The checkpoint is taken before the field list is replaced, so a failed render restores
        // the earlier field list.
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        data.setFieldList(newAdhocFields);

        // Filters on fields that are no longer selected lose their input controls and pod state as
        // well as the filter itself.
        List<SubFilter> obsoleteFilters = state.findObsoleteFilters(state.getRawSubFilterList());
        for (SubFilter filter : obsoleteFilters) {
            deleteAdhocInputControl(req, state.getRawSubFilterMap(), filter.getId());
            deleteAdhocFilterInState(filter.getId(), strategy, state);
        }

        JSONArray treeLabels = SemanticDataService.getGroupsLabels(pos, "", schema, new JSONArray());
        // Tree labels and sort order are stored as properties of the first field.
        AdhocField firstField = data.getFieldList().get(0);
        firstField.setProperty("adhoc.tree.labels", treeLabels.toString());

        // The original view's stored sort order is reused when present. Otherwise one is generated
        // from the selected items.
        if (originalData != null && !originalData.getFieldList().isEmpty()) {
            String order = originalData.getFieldList().get(0).getProperty("semantic.tree.sort.order");
            if (StringUtils.isEmpty(order)) {
                firstField.setProperty("semantic.tree.sort.order", new JSONObject(SemanticDataService.generateSortOrderByAlign(pos)).toString());
            } else {
                firstField.setProperty("semantic.tree.sort.order", order);
            }
        }
        LocaleContextHolder.getLocale();
        final TimeZone tz = JasperServerUtil.getTimezone(req);
        // Masks are initialised with the request's time zone.
        data.initFieldMasks(engineService.getAdhocFormattingMaskResolver(), tz);

        iEngine.populateViewModelAvailableFields();
        final Map<String, Object> trees = engineService.getAdhocHelper().getAdhocTrees(iEngine, engineService);
        for (Map.Entry<String, Object> entry : trees.entrySet()) {
            req.getSession().setAttribute(entry.getKey(), entry.getValue());
        }

        return generateReport(req, actionID, true);
    }

    /**
     * A plain mode switch takes a checkpoint. With undoOrRedo set to "undo" or "redo", the state
     * moves in the history instead. With "undoAll", the fully undone state is installed in the new
     * engine. When the factory returns a different engine, its state is normalised and adjusted
     * for the new mode, and the engine replaces the session entry.
     */
    public ModelAndView switchMode(HttpServletRequest req, HttpServletResponse res) throws Exception {
        final String requestedViewType = req.getParameter("_mode");
        final String undoOrRedo = req.getParameter("undoOrRedo");
        final InteractiveDataLayoutEngine oldIEngine = (InteractiveDataLayoutEngine) getSessionAttribute("engine", req);
        if (requestedViewType != null && oldIEngine != null) {
            final AdhocUnifiedState state = (AdhocUnifiedState) oldIEngine.getState();
            if (undoOrRedo == null) {
                saveCheckpoint(req);
            } else if (undoOrRedo.equals("undo")) {
                state.nextUndo();
            } else if (undoOrRedo.equals("redo")) {
                state.nextRedo();
            }
            AdhocUnifiedState stateOnUndoAll = null;
            if (undoOrRedo != null && undoOrRedo.equals("undoAll")) {
                stateOnUndoAll = (AdhocUnifiedState) state.undoAll();
            }
            state.setMode(requestedViewType);
            final InteractiveEngine iEngine = interactiveEngineFactory.getInteractiveEngineForMode(requestedViewType, oldIEngine);
            if (stateOnUndoAll != null) {
                iEngine.setState(stateOnUndoAll);
            }
            // Defaults are cleared and the state is normalised, adjusted and given a new view
            // model only when the factory returned a different engine object.
            if (oldIEngine != iEngine) {
                iEngine.getState().clearDefaults();
                AdhocDataStrategy strategy = getEngine().getDataStrategy(iEngine.getState());
                iEngine.getState().normalizeState(strategy);
                SwitchModeStateAdjuster.adjust(requestedViewType, strategy, (AdhocUnifiedState) iEngine.getState());
                iEngine.generateViewModel(strategy);
                setSessionAttribute("engine", iEngine, req);
            }
            // The newest undo entry, if any, names the checkpoint for rollback. With an empty
            // history, the report renders without rollback.
            UndoStackItem undoStackItem = getUnifiedState(req).getUndoManager().peekNextUndo();
            String actionID = undoStackItem != null ? undoStackItem.getActionId() : null;
            return actionID != null ? generateReport(req, actionID, true) : generateReport(req);
        } else {
            throw new Exception("switchMode called with either oldIEngine or _mode null");
        }
    }

    /**
     * Refreshes the available fields and the session trees, then answers with the
     * calculated-fields page model.
     */
    public ModelAndView updateAvailableTree(final HttpServletRequest req, HttpServletResponse res) throws Exception {
        final InteractiveDataLayoutEngine iEngine = getDataLayoutInteractionEngine(req);

        iEngine.populateViewModelAvailableFields();

        Map<String, Object> trees = engineService.getAdhocHelper().getAdhocTrees(iEngine, engineService);
        for (Map.Entry<String, Object> entry : trees.entrySet()) {
            req.getSession().setAttribute(entry.getKey(), entry.getValue());
        }

        return generateCalcFieldResponse(req);
    }

    /**
     * Same rollback contract as generateReport(req, actionID, flag), but only the filter panel is
     * rebuilt.
     */
    public ModelAndView generateReportFilterPanel(final HttpServletRequest req, HttpServletResponse res,
                                                  String actionID, boolean rollBackActionIfFail) throws Exception {
        try {
            return generateFilterPanel(req, res);
        } catch (Exception ex) {
            if (rollBackActionIfFail) {
                rollBackToActionIDCheckPoint(req, actionID);
            }
            throw ex;
        }
    }

    /**
     * Builds the filter panel's JSON model: the existing filters, the complex expression, pod
     * visibility, the draft flag, undo and redo availability, undo mode names and the view mode.
     */
    public ModelAndView generateFilterPanel(final HttpServletRequest req, HttpServletResponse res) throws Exception {
        addRequestPropertiesToAuditEvent(req);
        InteractiveDataLayoutEngine iEngine = getDataLayoutInteractionEngine(req);
        AdhocUnifiedState state = getUnifiedState(req);
        List<DynamicFilterObject> existingFilters = iEngine.getExistingFilters(getStrategy(req), true);
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("existingFilters", existingFilters);
        model.put("complexExpression", iEngine.getComplexExpression());
        model.put("isComplexFilterPodShown", state.isComplexFilterPodShown());
        model.put("isComplexFilterPodMinimized", state.isComplexFilterPodMinimized());
        model.put("isFiltersDraft", state.isFiltersDraft());
        model.put("canRedo", state.getUndoManager().canRedo());
        model.put("canUndo", state.getUndoManager().canUndo());
        model.put("undoModeNames", state.getUndoModes());
        model.put("viewType", state.getMode());
        return new ModelAndView(createJsonView(), model);
    }

    public ModelAndView reorderFilters(final HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Takes a checkpoint and moves a filter from oldIndex to newIndex. Both indices must be
        // integers. No rollback is attached to the panel render.
        saveCheckpoint(req);
        InteractiveDataLayoutEngine iEngine = getDataLayoutInteractionEngine(req);
        iEngine.reorderSubFilter(getIntParam(req, "oldIndex"), getIntParam(req, "newIndex"));
        return generateFilterPanel(req, res);
    }

    /**
     * True when the two states carry different filter status codes. For example, after
     * addAdhocFilter has set a new UUID, undoing to the earlier state refreshes the filter panel.
     */
    public boolean isFilterPanelUpdateable(AdhocUnifiedState currentState, AdhocUnifiedState nextState) throws Exception {
        return !(currentState.getFilterStatusCode().equals(nextState.getFilterStatusCode()));
    }

    /**
     * Answers by rendering the current state, which also produces an audit event.
     */
    public ModelAndView tryToKeepServerAlive(HttpServletRequest req, HttpServletResponse res) throws Exception {
        log.warn("Keeping server alive..");
        return generateReport(req);
    }

    /**
     * Serialisation errors are rethrown unchecked, with the cause attached.
     */
    public String toJSON(Object jsonMe) {
        try {
            return jsonMapper.writeValueAsString(jsonMe);
        } catch (Exception e) {
            throw new RuntimeException("nastiness creating json", e);
        }
    }

    /**
     * Each call builds a fresh Jackson 2 mapper with NON_NULL, so null values are omitted from
     * JSON view models.
     */
    protected MappingJackson2JsonView createJsonView() {
        final MappingJackson2JsonView jsonView = new MappingJackson2JsonView();
        jsonView.setObjectMapper(new com.fasterxml.jackson.databind.ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL));
        return jsonView;
    }

    public void setMaxDependentReports(int maxDependentReports) {
        this.maxDependentReports = maxDependentReports;
    }

    public int getMaxDependentReports() {
        return maxDependentReports;
    }

    public void setRequestMonitorList(List<RequestMonitor> requestMonitorList) {
        this.requestMonitorList = requestMonitorList;
    }

    public List<RequestMonitor> getRequestMonitorList() {
        return requestMonitorList;
    }

    public void setInteractiveEngineFactory(InteractiveEngineFactory interactiveEngineFactory) {
        this.interactiveEngineFactory = interactiveEngineFactory;
    }

    protected void setJsonMapper(ObjectMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }

    /**
     * Callback for walking request records. A false return means the walk should stop, as
     * SaveTempCounter uses it.
     */
    public interface RequestVisitor {
        boolean visit(AdhocRequestInfo info);
    }

	/**
	 * These names and values match the literal strings switchMode reads for its mode and history
	 * parameters.
	 */
	public static final String MODE = "_mode";
	public static final String UNDO_OR_REDO = "undoOrRedo";
	public static final String UNDO = "undo";
	public static final String REDO = "redo";
	public static final String UNDO_ALL = "undoAll";
}
