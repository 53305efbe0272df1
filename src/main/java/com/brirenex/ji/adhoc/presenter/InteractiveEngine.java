package com.brirenex.ji.adhoc.presenter;

import com.google.common.base.Optional;
import com.brirenex.jasperserver.api.common.util.TimeZoneProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.util.CalendarFormatProvider;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.action.AdhocAction;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocReportGenerator;
import com.brirenex.ji.adhoc.service.ReportGeneratorFactory;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.ViewModel;
import com.brirenex.ji.remote.report.converter.ReportGeneratorConverter;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.ModelAndView;

/**
 * Abstract base for ad hoc presenters. Subclasses supply the view type, the report page and the
 * view model. Cloning copies the state deeply, but the service references, providers and action
 * model documents are shared between the copies.
 */
public abstract class InteractiveEngine implements Serializable, Cloneable, BeanFactoryAware {
    /**
     * Stores the the current report data.
     */
    protected AdhocState state;

    /**
     * Stores property lists for different view components.
     */
    protected ViewModel viewModel;

    /**
     * The current locale. This can be used for locale-sensitive functions later.
     */
    protected Locale locale;

    /**
     * The current timezone. This can be used for timezone-sensitive functions later.
     */
    protected TimeZone timeZone;

    /**
     * Starts as the JVM default zone. The factory replaces it with the zone given to
     * createInteractiveEngine.
     */
    protected TimeZone clientTimeZone = TimeZone.getDefault();

    /**
     * Indicates whether the web client is an iPad.
     */
    protected boolean isIPad = false;

    /**
     * Default layout properties.
     */
    protected static Properties config = new Properties();

    private String contextPath;
    /**
     * The shared adhoc engine.
     */
    private AdhocEngineServiceImpl adhocEngine;

    private AdhocAction adhocAction;

    /**
     * The shared ad hoc formatting service.
     */
    private AdHocFormattingService adHocFormattingService;

    private ReportGeneratorFactory reportGeneratorFactory;

    private MessageSource messages;

    private CalendarFormatProvider calendarFormatProvider;

    private TimeZoneProvider clientTimeZoneProvider;

    private TimeZoneProvider serverTimeZoneProvider;


    /**
     * The view type can be any one of the view key's in the configuration file.
     *
     * @param forDetail The view type to use for the detail level view, usually the designer.
     * @return a key used to identify the view in the configuration.
     */
    public abstract String getViewType(boolean forDetail);

    /**
     * Returns null when no page is configured for the key. The cast assumes the map holds strings.
     */
    public String getResponsePage(String viewKey) {
        return (String) getAdhocEngine().getDynamicContentPages().get(viewKey);
    }

    /**
     * Generates the view model and returns it to the client.
     *
     * @param ds The ad hoc data strategy
     * @return The view model for which the charts and tables get rendered.
     * @throws Exception If it can't successfully create the view model.
     */
    public abstract ViewModel generateViewModel(AdhocDataStrategy ds) throws Exception;

    /**
     * Generates the view model and returns it to the client. Display group is an additional parameter passed
     * in for a report that is being drilled down by a group.
     *
     * @param ds           The ad hoc data strategy
     * @param displayGroup The group to drill down on (but may be null).
     * @return The view model for which the charts and tables get rendered.
     * @throws Exception If it can't successfully create the view model.
     */
    public abstract ViewModel generateViewModel(AdhocDataStrategy ds, Map displayGroup) throws Exception;

    /**
     * Recompiles the underlying query for the ad hoc component.
     *
     * @param ds The ad hoc data strategy.
     * @return The compiled query.
     * @throws Exception If it can't successfully recompile.
     */
    public abstract Optional<CompiledQuery> recompileQuery(AdhocDataStrategy ds) throws Exception;

    /**
     * Returns a ModelAndView object used to initiate the JSP page.
     *
     * @param ds       The ad hoc data strategy.
     * @param req      The HttpServletRequest.
     * @return a ModelAndView.
     * @throws Exception If it can't access the view model and create a result to the JSP page.
     */
    public ModelAndView getInteractiveReport(AdhocDataStrategy ds, HttpServletRequest req) throws Exception {
        // This local shadows the viewModel field. The model built here is the one handed to the
        // JSP.
        ViewModel viewModel = generateViewModel(ds);
        // check to see if the some of the prompts need to be masked
        Map<String, Map<String, String>> maskMap = (Map<String, Map<String, String>>) getSessionAttribute("maskMap", req);
        // The mask map is null when the session holds none, and it is passed on unchanged.
        viewModel.setMaskMap(maskMap);
        // A missing session attribute still puts the key into the property map, with a null value.
        setPropertyFromSession("showDisplayManager", viewModel, req);
        // This is to retrieve the correct jsp page for the ModelAndView object.
        return new ModelAndView(getReportPage(), "viewModel", viewModel);
    }

    /**
     * Gets the value to place in the view model.
     *
     * @param propertyName The property name in the view model to set.
     * @param viewModel    The view model.
     * @param req          The http request.
     */
    protected void setPropertyFromSession(String propertyName, ViewModel viewModel, HttpServletRequest req) {
        Map propertyMap = viewModel.getPropertyMap();
        // Map.put replaces any earlier value under the same property name.
        propertyMap.put(propertyName, getSessionAttribute(propertyName, req));
    }

    /**
     * Static so it needs no engine instance. Every lookup goes through the shared
     * SessionAttributeManager.
     */
    protected static Object getSessionAttribute(String name, HttpServletRequest req) {
        return SessionAttributeManager.getInstance().getSessionAttribute(name, req);
    }

    /**
     * Get the appropriate jsp page to redirect the ModelAndView to.
     *
     * @return A string denoting the path to the jsp page.
     */
    protected abstract String getReportPage();

    public AdhocState getState() {
        return state;
    }

    public void setState(AdhocState state) {
        this.state = state;
    }

    public void saveReport() {
    }

    public String fileToString(String filename) {
        try {

            FileInputStream file = new FileInputStream(filename);
            try {

                byte[] b = new byte[file.available()];

                file.read(b);

                return new String(b);
            } finally {
                file.close();
            }

        } catch (Exception e) {

            System.out.println(e);
            return "error";

        }
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        // use server timezone
        this.timeZone = TimeZone.getDefault();
    }

    public TimeZone getClientTimeZone() {
        return clientTimeZone;
    }

    public void setClientTimeZone(TimeZone clientTimeZone) {
        this.clientTimeZone = clientTimeZone;
    }

    public AdhocEngineServiceImpl getAdhocEngine() {
        return adhocEngine;
    }

    public void setAdhocEngine(AdhocEngineServiceImpl engine) {
        adhocEngine = engine;
    }

    public AdhocAction getAdhocAction() {
        return adhocAction;
    }

    public void setAdhocAction(AdhocAction adhocAction) {
        this.adhocAction = adhocAction;
    }

    public AdHocFormattingService getAdHocFormattingService() {
        return adHocFormattingService;
    }

    public void setAdHocFormattingService(AdHocFormattingService adHocFormattingService) {
        this.adHocFormattingService = adHocFormattingService;
    }

    /**
     * Returns the default height of the header row.
     *
     * @return A string representing the default height.
     */
    public String getDefaultHeaderHeight() {
        // Reads the shared static config, which holds "25" unless changed. A change affects every
        // engine.
        return config.getProperty("header.cell.height.default");
    }

    /**
     * Returns the default height for the title bar.
     *
     * @return A string representing the default height.
     */
    public String getDefaultTitleHeight() {
        // Reads the shared static config, which holds "40" unless changed.
        return config.getProperty("title.cell.height.default");
    }

    /**
     * These delegate to the state, so they throw NullPointerException before setState is called.
     */
    public boolean isForDashboard() {
        return getState().forDashboard();
    }

    public boolean isForTable() {
        return getState().forTable();
    }

    public boolean isForCrosstab() {
        return getState().forCrosstab();
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }


    // action model documents keyed by view name
    private Map<String, Document> viewActionModelDocumentMap = new HashMap<String, Document>();

    /**
     * Returns null for a view name with no stored document.
     */
    public Document getViewActionModelDocument(String viewName) {
        return viewActionModelDocumentMap.get(viewName);
    }

    /**
     * The document comes first and the key second. A second document under the same view name
     * replaces the first.
     */
    public void setViewActionModelDocument(Document actionModelDocument, String viewName) {
        viewActionModelDocumentMap.put(viewName, actionModelDocument);
    }

    private Document toolbarActionModelDocument;

    public Document getToolbarActionModelDocument() {
        return toolbarActionModelDocument;
    }

    public void setToolbarActionModelDocument(Document toolbarActionModelDocument) {
        this.toolbarActionModelDocument = toolbarActionModelDocument;
    }

    public ViewModel getViewModel() {
        return viewModel;
    }

    public boolean isIPad() {
        return isIPad;
    }

    public void setIPad(boolean IPad) {
        isIPad = IPad;
    }

    /**
     * When oldModelExists is true, the messages, locale and time zone already on the model are
     * kept. Everything below is refreshed on every call. reportGeneratorFactory must be set first,
     * or this throws NullPointerException.
     */
    protected void commonViewModelInit(boolean oldModelExists) throws Exception {
        if (!oldModelExists) {
            getViewModel().setMessages(getMessages());
            getViewModel().setLocale(getLocale());
            getViewModel().setTimeZone(getTimeZone());
        }
        initViewResources();
        getViewModel().setTitleBarShowing(getState().getTitleBarShowing());

        getViewModel().copyPropertyMapFromState(getState());
        getViewModel().setThemes(getAdhocEngine().getThemes());
        getViewModel().setTheme(getThemeOrDefault());

        List<AdhocReportGenerator> reportGenerators = reportGeneratorFactory.getGenerators();
        getViewModel().setReportGenerators(ReportGeneratorConverter.toViewModel(reportGenerators, getMessages()));

        // iPad clients get their own list of export format labels.
        if (isIPad()) {
            getViewModel().setExportFormats(getAdhocEngine().getIPadExportFormatLabels());
        } else {
            getViewModel().setExportFormats(getAdhocEngine().getExportFormatLabels());
        }
    }

    /**
     * Used for cases when there are different view types.
     */
    protected void initViewResources() {
        // Resources are always looked up by the detail view type, not the current one. A key with
        // no entry leaves the matching model value null.
        String detailedViewType = getViewType(true);
        getViewModel().setViewScripts((String) getAdhocEngine().getViewScripts().get(detailedViewType));
        getViewModel().setViewStylesheets((String) getAdhocEngine().getViewStylesheets().get(detailedViewType));
        getViewModel().setAjaxControllerURL((String) getAdhocEngine().getAjaxControllerURLs().get(detailedViewType));
        getViewModel().setMainViewName((String) getAdhocEngine().getMainPages().get(detailedViewType));
        // The context is reset to DEFAULT on every initialisation.
        getViewModel().setViewContext(ViewContext.DEFAULT);

        getViewModel().setDefaultViewResource("JSPPath", getAdhocEngine().getJSPPath());
    }

    public static final String INTELLIGENT_CHART_REPORT = "intelligentChartReport";

    public static final String TABLE_REPORT = "tableReport";

    public static final String TABLE_ROWS = "tableRows";

    /**
     * A null saved theme falls back to the engine's default theme.
     */
    private String getThemeOrDefault() {
        String savedTheme = getState().getTheme();
        return (savedTheme == null) ? getAdhocEngine().getDefaultTheme() : savedTheme;
    }

    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    public void setReportGeneratorFactory(ReportGeneratorFactory reportGeneratorFactory) {
        this.reportGeneratorFactory = reportGeneratorFactory;
    }

    protected MessageSource getMessages() {
        return messages;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    public void setCalendarFormatProvider(CalendarFormatProvider calendarFormatProvider) {
        this.calendarFormatProvider = calendarFormatProvider;
    }

    public CalendarFormatProvider getCalendarFormatProvider() {
        return calendarFormatProvider;
    }

    public TimeZoneProvider getClientTimeZoneProvider() {
        return clientTimeZoneProvider;
    }

    public void setClientTimeZoneProvider(TimeZoneProvider clientTimeZoneProvider) {
        this.clientTimeZoneProvider = clientTimeZoneProvider;
    }

    public TimeZoneProvider getServerTimeZoneProvider() {
        return serverTimeZoneProvider;
    }

    public void setServerTimeZoneProvider(TimeZoneProvider serverTimeZoneProvider) {
        this.serverTimeZoneProvider = serverTimeZoneProvider;
    }

    protected BeanFactory getBeanFactory() {
        return beanFactory;
    }

    /**
     * Context names for the view model. initViewResources always sets DEFAULT.
     */
    public interface ViewContext {
        String DEFAULT = "DEFAULT";
        String DESIGNER = "DESIGNER";
        String PRESENTATION = "PRESENTATION";
        String FOR_DASHBOARD = "FOR_DASHBOARD";
    }

    /**
     * Creates a clone of this InteractiveEngine with a deep copy of its state.
     */
    @Override
    public Object clone() {
        try {
            // super.clone() is shallow, so the copy shares locale, time zones, providers, the
            // toolbar document and the map of view documents. Only the state is replaced.
            InteractiveEngine ie = (InteractiveEngine) super.clone();
            // The cast requires an AdhocUnifiedState. Any other AdhocState type throws
            // ClassCastException, and a null state throws NullPointerException on deepClone.
            final AdhocUnifiedState state = (AdhocUnifiedState) this.state;
            ie.state = state.deepClone();
            return ie;
        } catch (CloneNotSupportedException e) {
            // This cannot be reached, because the class implements Cloneable.
            throw new IllegalStateException("highly unlikely", e);
        }
    }

    static {
        // Default heights stored as strings, shared by all instances and read by
        // getDefaultTitleHeight and getDefaultHeaderHeight.
        config.setProperty("title.cell.height.default", "40");
        config.setProperty("header.cell.height.default", "25");
    }

}
