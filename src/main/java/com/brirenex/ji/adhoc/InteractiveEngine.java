/*
 * Abstract base for interactive report engines. It holds the per-report AdhocState, the current
 * ViewModel, locale and time zones, and an AdhocEngineServiceImpl from which pages, scripts,
 * stylesheets, messages, themes and export formats are looked up. getInteractiveReport drives a
 * request: the subclass builds the model in generateViewModel, session values are attached, and
 * the model is wrapped in a Spring ModelAndView whose view name comes from the subclass's
 * getReportPage. Subclasses call commonViewModelInit once the viewModel field holds the new model.
 * The static config defaults are shared by every instance, and clone gives each copy its own
 * state.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.ji.adhoc.action.AdhocAction;
import com.brirenex.ji.adhoc.converter.ReportGeneratorConverter;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocReportGenerator;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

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
import org.springframework.web.servlet.ModelAndView;

public abstract class InteractiveEngine implements Serializable, Cloneable, BeanFactoryAware {

	/**
	 * String keys for the view context; initViewResources always sets DEFAULT, and a subclass can
	 * set another value afterwards.
	 */
	public interface ViewContext {
		String DEFAULT = "DEFAULT";
		String DESIGNER = "DESIGNER";
		String PRESENTATION = "PRESENTATION";
		String FOR_DASHBOARD = "FOR_DASHBOARD";
	}
	

	protected AdhocState state;
	protected ViewModel viewModel;

	protected Locale locale;
    /**
     * Only clientTimeZone gets a starting value, the JVM default zone when the object is built;
     * timeZone stays null until setTimeZone is called.
     */
    protected TimeZone timeZone, clientTimeZone = TimeZone.getDefault();
    protected boolean isIPad = false;

    /**
     * Static, so a change made through any engine is seen by all of them. It is filled once by the
     * static block below.
     */
    protected static Properties config = new Properties();

    private String contextPath;
    
    protected AdhocEngineServiceImpl adhocEngine;

    private AdhocAction adhocAction;
    
    /**
     * Keyed by view name; setting a document for a name that already has one replaces the earlier
     * document.
     */
    private Map<String, Document> viewActionModelDocumentMap = new HashMap<String, Document>();
    private Document toolbarActionModelDocument;
    
    private BeanFactory beanFactory;
    
	static{
		// Values are kept as strings, so callers such as getDefaultHeaderHeight get text like "25"
		// and must parse it themselves.
		config.setProperty ("column.width.default", "125");
		config.setProperty ("artificial.width.default", "125");
		config.setProperty ("spacer.width.default", "25");
		config.setProperty ("data.maxrows","15");
		config.setProperty ("title.cell.height.default", "40");
		config.setProperty ("header.cell.height.default", "25");
		config.setProperty ("page.orientation.table.default", "Portrait");
		config.setProperty ("page.orientation.crosstab.default", "Landscape");
		config.setProperty ("paper.size.default", "letter");
	}
	
	public abstract String getViewType(boolean detailed);
	
	/**
	 * Throws NullPointerException if no engine service has been set with setAdhocEngine.
	 */
	public String getResponsePage(String viewKey)
	{
		return (String)getAdhocEngine().getDynamicContentPages().get(viewKey);
	}

	public abstract ViewModel generateViewModel(AdhocDataStrategy strategy) throws Exception;

    /**
     * Builds the model first, because the mask map and the showDisplayManager flag are written
     * into that model. The session value for showDisplayManager is stored in the model's property
     * map under the same name.
     */
    public ModelAndView getInteractiveReport(AdhocDataStrategy strategy, HttpServletRequest req) throws Exception
    {
    	ViewModel viewModel = generateViewModel(strategy);
    	// Unchecked cast: whatever the session holds under maskMap is passed through as it is,
    	// including null.
    	Map<String, Map<String, String>> maskMap = (Map)getSessionAttribute("maskMap", req);
    	viewModel.setMaskMap(maskMap);
    	setPropertyFromSession("showDisplayManager", viewModel, req);

		return new ModelAndView(getReportPage(), "viewModel", viewModel);
	}

	protected void setPropertyFromSession(String propertyName, ViewModel viewModel, HttpServletRequest req) {
    	Map propertyMap = viewModel.getPropertyMap();
    	propertyMap.put(propertyName, getSessionAttribute(propertyName, req));
	}
	
	protected static Object getSessionAttribute(String name, HttpServletRequest req) {
		return SessionAttributeManager.getInstance().getSessionAttribute(name, req);
	}

    protected abstract String getReportPage();

	/**
	 * This class has no chart engine, so it returns null; callers must check for null.
	 */
	public InteractiveChartEngine getInteractiveChartEngine() {
		return null;
	}
	
	public AdhocState getState(){
		return state;
	}
	
    public void setState(AdhocState state)
    {
        this.state = state;
    }

	public void saveReport(){

	}

    public static final String CHART_REPORT = "chartReport";
    public static final String INTELLIGENT_CHART_REPORT = "intelligentChartReport";
    public static final String CHART_CONSTANT_STATE = "chartConstantState";
    public static final String TABLE_REPORT = "tableReport";
    public static final String TABLE_ROWS = "tableRows";
    public static final String DASHBOARD_STATE = "dashboardState";
    public static final String DASHBOARD_CONTROLS = "dashboardControls";
	
	/**
	 * Reads the whole file using available() as the buffer size and decodes it with the platform
	 * default charset. Any exception is printed and turned into the string "error" instead of
	 * being thrown.
	 */
	public String fileToString (String filename){
		String content = "";
		try{
			FileInputStream file = new FileInputStream(filename);
			try{
				byte [] b = new byte [file.available()];
				file.read (b);
				content = new String (b);
			}
			finally{
				file.close();
			}
		}
		catch (Exception e){
			System.out.println (e);
			content = "error";
		}
		return content;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone)
	{
		// the given zone is stored as it is
		this.timeZone = timeZone;
	}

    public TimeZone getClientTimeZone()
	{
		return clientTimeZone;
	}

	public void setClientTimeZone(TimeZone clientTimeZone)
	{
		this.clientTimeZone = clientTimeZone;
	}

    public AdhocEngineServiceImpl getAdhocEngine() {
        return adhocEngine;
    }

	public void setAdhocEngine(AdhocEngineServiceImpl engine)
	{
		adhocEngine = engine;
	}

	public String getDefaultHeaderHeight(){
		return config.getProperty ("header.cell.height.default");
	}

	public String getDefaultTitleHeight(){
		return config.getProperty ("title.cell.height.default");
	}
	
    /**
     * These checks delegate to the state, so they throw NullPointerException until setState has
     * been called.
     */
    public boolean isForDashboard()
    {
        return getState().forDashboard();
    }

    public boolean isForTable()
    {
        return getState().forTable();
    }

    public boolean isForCrosstab()
    {
        return getState().forCrosstab();
    }

    public AdhocAction getAdhocAction() {
        return adhocAction;
    }

    public void setAdhocAction(AdhocAction adhocAction) {
        this.adhocAction = adhocAction;
    }
    
    public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public Document getViewActionModelDocument(String viewName) {
		return viewActionModelDocumentMap.get(viewName);
	}
	
	public void setViewActionModelDocument(Document actionModelDocument, String viewName) {
		viewActionModelDocumentMap.put(viewName, actionModelDocument);
	}

	public Document getToolbarActionModelDocument() {
		return toolbarActionModelDocument;
	}

	public void setToolbarActionModelDocument(Document toolbarActionModelDocument) {
		this.toolbarActionModelDocument = toolbarActionModelDocument;
	}

	public ViewModel getViewModel()
    {
        return viewModel;
    }
    
    public boolean isIPad() {
		return isIPad;
	}

	public void setIPad(boolean isIPad) {
		this.isIPad = isIPad;
	}

	/**
	 * Messages, locale and time zone are set only when there was no earlier model; otherwise the
	 * model keeps the values it already holds. The remaining steps run every time, so theme,
	 * report generators and export formats always reflect the current state and engine service.
	 */
	protected void commonViewModelInit(boolean oldModelExists) throws Exception
    {
        if(! oldModelExists)
        {
            getViewModel().setMessages(getAdhocEngine().getMessages());
            getViewModel().setLocale(getLocale());
            getViewModel().setTimeZone(getTimeZone());
        }

        initViewResources();

        getViewModel().setTitleBarShowing(getState().getTitleBarShowing());

		getViewModel().copyPropertyMapFromState(getState());
		
        getViewModel().setThemes(getAdhocEngine().getThemes());
        getViewModel().setTheme(getThemeOrDefault());

        // Uses the adhocEngine field directly, which is the same object getAdhocEngine returns.
        List<AdhocReportGenerator> reportGenerators = adhocEngine.getReportGeneratorFactory().getGenerators();
        getViewModel().setReportGenerators(ReportGeneratorConverter.toViewModel(reportGenerators, adhocEngine.getMessages()));

		// iPad clients get a separate list of export format labels from the engine service.
		if(isIPad()){
			getViewModel().setExportFormats(getAdhocEngine().getIPadExportFormatLabels());
		} else {
			getViewModel().setExportFormats(getAdhocEngine().getExportFormatLabels());
		}
    }

	/**
	 * All four lookups use the key from getViewType(true), so the subclass's view type decides
	 * which scripts, stylesheets, controller URL and main page are used. The view context is reset
	 * to DEFAULT on every call.
	 */
	protected void initViewResources()
	{
		String detailedViewType = getViewType(true);
		getViewModel().setViewScripts((String)getAdhocEngine().getViewScripts().get(detailedViewType));
		getViewModel().setViewStylesheets((String)getAdhocEngine().getViewStylesheets().get(detailedViewType));
		getViewModel().setAjaxControllerURL((String)getAdhocEngine().getAjaxControllerURLs().get(detailedViewType));
		getViewModel().setMainViewName((String)getAdhocEngine().getMainPages().get(detailedViewType));
		getViewModel().setViewContext(ViewContext.DEFAULT);
		getViewModel().setDefaultViewResource("JSPPath", getAdhocEngine().getJSPPath());
	}

    /**
     * Falls back to the engine's default theme only when the state has no saved theme, that is,
     * when it is null.
     */
    private String getThemeOrDefault()
    {
        String savedTheme = getState().getTheme();
        return savedTheme == null ? getAdhocEngine().getDefaultTheme() : savedTheme;
    }

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;	
	}
	
	protected BeanFactory getBeanFactory(){
		return beanFactory;
	}

	/**
	 * Object.clone makes a shallow copy, so the view model, action documents and engine service
	 * stay shared. Only state is replaced by its own clone, so changes to the copy's state do not
	 * reach this engine. The cast throws ClassCastException if state is not an AdhocUnifiedState,
	 * and a null state throws NullPointerException.
	 */
	public Object clone() {
		try {
			InteractiveEngine ie = (InteractiveEngine) super.clone();
			AdhocUnifiedState state = (AdhocUnifiedState) this.state;
			ie.state = state.clone();
			return ie;
			
		} catch (CloneNotSupportedException e) {
			// shouldn't happen, but if the impossible happens:
			throw new IllegalStateException("highly unlikely", e);
		}
	}
}
