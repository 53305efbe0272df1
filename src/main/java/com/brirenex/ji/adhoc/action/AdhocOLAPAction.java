/*
 * Web Flow action that opens the OLAP ad hoc designer. initForOLAP builds a new state from the
 * realm and cube request parameters. initForExistingOLAPReport reuses the state of a data view
 * already in session. Both load cube metadata, get or create the interactive engine kept in
 * session under "engine", then call view. view sets the view context, publishes the dimension and
 * measure trees, cube label and view model, and translates failures into flow error attributes.
 * Engine setup is timed into an adHocEditing audit event.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.commons.datarator.exception.DataratorRetrievalException;
import com.brirenex.jasperserver.api.JSNotImplementedException;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.presenter.InteractiveCrosstabBaseEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.ViewModel;
import com.brirenex.ji.adhoc.action.tree.OLAPDimensionTreeDataProvider;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.olap4j.CellSet;
import org.olap4j.OlapConnection;
import org.olap4j.layout.RectangularCellSetFormatter;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class AdhocOLAPAction extends FormAction {
    private static Logger log = Logger.getLogger(AdhocOLAPAction.class);

    /**
     * Request parameter naming the report mode; when absent a crosstab is used.
     */
    protected static final String REPORT_TYPE = "reportType";
    public static final String CUBE = "cube";
    public static final String CUBE_LABEL = "cubeLabel";

    /**
     * Recorded as the launch type of every state built by initState.
     */
    private static final String OLAP_CONNECTION = "ADH_108_DATA_CHOOSER_OLAP_CONNECTIONS";

    /**
     * Message key put in request scope as errorPopupMessage when a data view's metadata cannot be
     * loaded.
     */
    private static final String OLAP_SECURITY_NOT_SUPPORTED = "ADH_1213_OLAP_SECURITY_NOT_SUPPORTED";

    /**
     * Collaborators are injected through the setters below and used without null checks.
     */
    private AdhocEngineServiceImpl adhocEngine;
    private MessageSource messages;

    private ConfigurationBean configuration;
    private AuditContext auditContext;

    private OlapConnectionService olapConnectionService;

    /**
     * Request parameters are decoded by AdhocActionUtils.decodeString before lookup; metadata is
     * keyed by connection URI, cube name, current locale and time zone.
     */
    public Event initForOLAP(RequestContext context) throws Exception {

        String olapConnUri = AdhocActionUtils.decodeString(context.getRequestParameters().get("realm"));
        Locale locale = LocaleContextHolder.getLocale();

        String cubeName = AdhocActionUtils.decodeString(context.getRequestParameters().get("cube"));

        AdhocOLAPMetadata metadata = (AdhocOLAPMetadata) adhocEngine.getAdhocMetadataFactory().getDatasourceMetadata(olapConnUri,
                cubeName, locale, TimeZoneContextHolder.getTimeZone());

        AdhocUnifiedState newState = initState(context, metadata);
        initInteractiveEngine(context, newState, metadata);

        return view(context);
    }

    /**
     * Expects a data view already in session under adhocReport; its URI is saved as reportURI so
     * createAuditEvent can tag the audit event with it.
     */
    public Event initForExistingOLAPReport(RequestContext context) throws Exception {

        AdhocDataView existingReportUnit = (AdhocDataView) AdhocAction.getSessionAttribute(context, "adhocReport");
        AdhocAction.setSessionAttribute(context, "reportURI", existingReportUnit.getURIString());

        AdhocOLAPMetadata metadata = null;
        Locale locale = LocaleContextHolder.getLocale();
        TimeZone timeZone = TimeZoneContextHolder.getTimeZone();
        try {
            metadata = (AdhocOLAPMetadata) adhocEngine.getAdhocMetadataFactory().getDataViewMetadata(existingReportUnit.getURIString(),
                    locale, timeZone);
        } catch (JSNotImplementedException e) {
            // The key is set before rethrowing so the flow's error handling can show why the
            // report cannot be opened.
            context.getRequestScope().put("errorPopupMessage", OLAP_SECURITY_NOT_SUPPORTED);
            throw e;
        }

        // No new state is built here; the saved report's own state is passed on.
        initInteractiveEngine(context, (AdhocUnifiedState) existingReportUnit.getAdhocState(), metadata);

        return view(context);
    }

    private AdhocUnifiedState initState(RequestContext context, AdhocOLAPMetadata metadata){
        AdhocUnifiedState state = adhocEngine.createUnifiedState();

        String type = context.getRequestParameters().get(REPORT_TYPE);
        if (type == null)
            type = "olap_crosstab";
        state.setMode(type);
        // Marks the state as launched from an OLAP connection choice rather than another data
        // source type.
        state.setLaunchType(OLAP_CONNECTION);
        state.setProperty("cubeName", metadata.getCubeName());

        return state;
    }
    private InteractiveEngine initInteractiveEngine(RequestContext context, AdhocUnifiedState state, AdhocOLAPMetadata metadata)
            throws Exception {
        // Captured before the audit event is created, so the recorded time also covers event
        // creation and engine setup.
        final long startTime = System.currentTimeMillis();
        createAuditEvent(context);

        InteractiveDataLayoutEngine iEngine = null;

        iEngine = (InteractiveDataLayoutEngine) AdhocAction.getSessionAttribute(context, "engine");

        // An engine already in session is reused as is, so the state and metadata passed in only
        // take effect when a new engine is created.
        if (iEngine == null) {
            // Masks are resolved with the request's time zone before the engine exists;
            // setFieldManager links the metadata so view can read it back through the engine's
            // state.
            metadata.initFieldMasks(adhocEngine.getAdhocFormattingMaskResolver(), JasperServerUtil.getTimezone(context));
            iEngine = (InteractiveDataLayoutEngine) adhocEngine.createInteractiveEngine(state, LocaleContextHolder.getLocale(),
                    JasperServerUtil.getTimezone(context));

            iEngine.setAdhocEngine(adhocEngine);
            state.setFieldManager(metadata);
        }

        // Refreshed on every call, including for a reused engine.
        iEngine.setEmbeddedDesigner(AdhocAction.isEmbeddedDesigner(context));

        // view and setReportModelInContext read the engine back from this session attribute, so it
        // must be stored before view runs.
        AdhocAction.setSessionAttribute(context, "engine", iEngine);

        addTimeParamsToAuditEvent(startTime);

        return iEngine;
    }

    /**
     * Runs inside the adHocEditing audit context created earlier; e.g. a start at 1000 ms and a
     * callback at 1250 ms records 250 as the execution time.
     */
    protected void addTimeParamsToAuditEvent(final long startTime) {
        auditContext.doInAuditContext("adHocEditing", new AuditContext.AuditContextCallbackWithEvent() {
            @Override
            public void execute(AuditEvent auditEvent) {
                auditContext.addPropertyToAuditEvent("reportExecutionTime", System.currentTimeMillis() - startTime, auditEvent);
                auditContext.addPropertyToAuditEvent("reportExecutionStartTime", new Date(startTime), auditEvent);
            }
        });
    }

    protected void createAuditEvent(final RequestContext context) {
        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            @Override
            public void execute() {
                AuditEvent auditEvent = auditContext.createAuditEvent("adHocEditing");

                // reportURI is only set by initForExistingOLAPReport, so new cube sessions get an
                // event without a resource URI unless one is left from an earlier request in the
                // same session.
                String reportUri = (String) AdhocAction.getSessionAttribute(context, "reportURI");
                if (reportUri != null) {
                    auditEvent.setResourceUri(reportUri);
                    auditContext.setResourceTypeToAuditEvent(AdhocDataView.class.getName(), auditEvent);
                }
            }
        });
    }

    public Event view(RequestContext context) throws Exception {
        // Clears error markers from an earlier render so stale messages are not shown;
        // dataratorError is reset to an empty string rather than removed.
        context.getFlowScope().put("dataratorError", "");
        context.getFlowScope().remove("dataratorErrorRows");
        context.getFlowScope().remove("dataratorQueryGovernorError");
        try {
            InteractiveCrosstabBaseEngine iEngine = (InteractiveCrosstabBaseEngine) AdhocAction.getSessionAttribute(context, "engine");

            // Boolean.valueOf gives true only for "true" in any case, so a missing flag means
            // designer or dashboard; a report view wins over a dashboard frame.
            boolean viewReport = Boolean.valueOf((String) context.getFlowScope().get("viewReport"));
            boolean viewAsDashboardFrame = (context.getFlowScope().get("viewAsDashboardFrame") != null);
            if (viewReport) {
                iEngine.setViewContext("PRESENTATION");
            } else if (viewAsDashboardFrame) {
                iEngine.setViewContext("FOR_DASHBOARD");
            } else {
                iEngine.setViewContext("DESIGNER");
            }

            // Any context other than a report view counts as design view, including the dashboard
            // frame.
            iEngine.setIsDesignView(!viewReport);

            context.getRequestScope().put("isDesignView", iEngine.getIsDesignView());
            context.getRequestScope().put("isEmbeddedDesigner", iEngine.isEmbeddedDesigner());

            // setup the OLAP metadata trees for navigating
            AdhocOLAPMetadata data = (AdhocOLAPMetadata) iEngine.getState().getFieldManager();
            OLAPDimensionTreeDataProvider dimensionsTree = new OLAPDimensionTreeDataProvider(data.getNonMeasureDimensions());
            OLAPDimensionTreeDataProvider measuresTree = new OLAPDimensionTreeDataProvider(data.getMeasuresDimension(), data.getMeasures());
            // Tree providers go into the session map rather than request scope, so they remain
            // available after this request.
            context.getExternalContext().getSessionMap().put("dimensionsTreeDataProvider", dimensionsTree);
            context.getExternalContext().getSessionMap().put("measuresTreeDataProvider", measuresTree);

            context.getFlowScope().put(CUBE_LABEL, data.getCube().getCaption());

            AdhocAction.populateRequestScopeObjects(context, iEngine, adhocEngine, configuration);

            setReportModelInContext(context);
        } catch (Exception e) {
            // Any failure is checked for a query-governor cause, logged and rethrown unchanged.
            AdhocActionUtils.detectQueryGovernorException(context, e);
            log.error("exception initializing ad hoc", e);
            throw e;
        }

        return success();
    }

    private void setReportModelInContext(RequestContext context) throws Exception {
        InteractiveEngine iEngine = (InteractiveEngine) AdhocAction.getSessionAttribute(context, "engine");

        InteractiveDataLayoutEngine dlEngine = (InteractiveDataLayoutEngine) iEngine;
        AdhocUnifiedState state = (AdhocUnifiedState) iEngine.getState();

        // The parameter values are copied into a new map, so the strategy gets its own map rather
        // than the state's.
        Map reportParameters = new HashMap(dlEngine.getState().getReportParameterValues());

        AdhocDataStrategy strategy;
        try {
            strategy = adhocEngine.getDataStrategy(state.getFieldManager(), state, reportParameters);
        } catch (Exception ex) {
            // Any failure while building the data strategy surfaces as
            // DataratorRetrievalException.
            throw new DataratorRetrievalException(ex);
        }

        ViewModel viewModel = dlEngine.generateViewModel(strategy);
        context.getRequestScope().put("viewModel", viewModel);
        context.getFlowScope().put("mainViewName", viewModel.getMainViewName());

        // The mask map is set after the model is put in request scope; the scope holds the same
        // object, so the view still sees it.
        viewModel.setMaskMap(AdhocAction.getMaskMap(context, adhocEngine));
    }

    /**
     * Runs an MDX query against the named OLAP connection and renders the cell set as a text grid;
     * a null name or query returns an empty string without connecting.
     */
    private String runOlap4jQuery(String connResourceName, String mdxQuery) throws Exception {

        if (connResourceName == null || mdxQuery == null)
            return "";

        OlapConnection monConnection = olapConnectionService.getOlapConnection(null, connResourceName);

        CellSet result = monConnection.prepareOlapStatement(mdxQuery).executeQuery();

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        new RectangularCellSetFormatter(true).format(result, pw);

        // Pushes any buffered output into the StringWriter before its contents are read.
        pw.flush();

        return sw.toString();
    }


    public AdhocEngineServiceImpl getAdhocEngine() {
        return adhocEngine;
    }

    public void setAdhocEngine(AdhocEngineServiceImpl adhocEngine) {
        this.adhocEngine = adhocEngine;
    }

    public MessageSource getMessages() {
        return messages;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    public ConfigurationBean getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfigurationBean configuration) {
        this.configuration = configuration;
    }

    public AuditContext getAuditContext() {
        return auditContext;
    }

    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

    public OlapConnectionService getOlapConnectionService() {
        return olapConnectionService;
    }

    public void setOlapConnectionService(OlapConnectionService olapConnectionService) {
        this.olapConnectionService = olapConnectionService;
    }
}
