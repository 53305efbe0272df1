package com.brirenex.ji.adhoc;

import com.brirenex.jasperserver.api.engine.common.service.impl.ActionModel;
import com.brirenex.jasperserver.api.engine.common.service.impl.ActionModelServiceImpl;
import com.brirenex.ji.metadata.ReportGeneratorMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.springframework.context.MessageSource;

public abstract class ViewModelImpl implements ViewModel {
	
	/*
	 * Log4j Logger
	 */
	private static final Logger log = Logger.getLogger(ViewModelImpl.class);
    
    public static final String TITLE_PLACEHOLDER_CLASS = "titleplaceholder";
    
    private static final String ERR_MSG = "Unable to create %s action model.";
    private static final String DEFAULT_DATA = "{}";
    
	private String title;
	private String placeholderTitle;
	
	private ViewModelMember root = new ViewModelMemberImpl();
	
	// keeping track of pass for recursive calls
	private int depth = 0;
	
	/*
	 * This is the backing messages for i18n
	 */
	private MessageSource messages;
	
	/*
	 * This is the locale for messages
	 */
	private Locale locale;

	/*
	 * This is the client timezone
	 */
	private TimeZone timeZone;

	/*
	 * This is the map of masks per type
	 */
	private Map<String,Map<String,String>> maskMap;
	
	private String viewScripts;  // comma separated string
	
	private String viewStylesheets; // comma separated string
	
	private String ajaxControllerURL;
	
	private String mainViewName;
	
	private Map<String, String> themes;
	private String theme;

	private Map<String,Boolean> booleanProperties = new HashMap<String,Boolean>();
	
	private Map operatorTypedMap;

	private Document actionModelDocument;
	
	private Document toolbarActionModelDocument;
	
	private Map infoMessages = new HashMap();
	
	protected boolean titleBarShowing;
	
	private Map propertyMap = new HashMap();
	
	private String viewContext;
	/**
	 * Keyed by view context, plus a "DEFAULT" entry whose values the context entries override.
	 */
	private Map<String,Map<String,String>> allViewResources;
	private Map<String,String> viewResources;
	private Map<String,String> exportFormats;

	private List<ReportGeneratorMetadata> reportGenerators;

	public ViewModelImpl(){
		
	}

	public abstract String getViewType();
	
	public ViewModelMember getRoot(){
		return root;
	}
	
	public String getInfoMessage(String infoKey){
		return (String)infoMessages.get(infoKey);
	}
	
	public void setInfoMessage(String infoKey, String infoMessage){
		infoMessages.put(infoKey, infoMessage);
	}
	
	public int getDepth(){
		return depth;
	}
	
	public void incrementDepth(){
		depth++;
	}

	public abstract String getTitle();
	
	public abstract void setTitle(String title);

	public int getTitleHeight(){ return 40; }
	
	public abstract boolean getHasTitle();
	
	public boolean getTitleBarShowing(){
		return titleBarShowing;
	}
	
	public void setTitleBarShowing(boolean show){
		titleBarShowing = show;
	}
	
	public String getPlaceholderTitle(){
		// Needs messages to be set. The text is looked up again on every call with the current
		// locale.
		return getMessages().getMessage("ADH_113_REPORT_SELECTOR", null, locale);
	}
	
	
	/**
	 * The title must be non-null. The placeholder class is used only when the title exactly equals
	 * the localized placeholder text.
	 */
	public String getTitleBarClass(){
		if(getTitle().equals(getPlaceholderTitle())){
			return TITLE_PLACEHOLDER_CLASS;
		}else{
			return getRegularTitleClass();
		}
	}
	
	public abstract String getRegularTitleClass();
	
	/**
	 * convenience, locale-aware (custom) messages catalog
	 */
	public String getMessage(String messageKey) {
		return messages.getMessage(messageKey, null, locale);
	} 


	
	public MessageSource getMessages(){
		return messages;
	}
	
	public void setMessages(MessageSource messages){
		this.messages = messages;
	}
	
	public Locale getLocale(){
		return locale;
	}
	
	public void setLocale(Locale locale){
		this.locale = locale;
	}

	public TimeZone getTimeZone(){
        return timeZone;
	}

	public void setTimeZone(TimeZone tz){
        this.timeZone = tz;
	}
	
	/*
	 * Get a property from the Map of boolean props
	 */
	public boolean getBooleanProperty(String propertyName){
		// An absent property reads as false, the same as one stored as false.
		Boolean result = booleanProperties.get(propertyName);
		if (result!=null) {
		    return booleanProperties.get(propertyName).booleanValue();
		}
		return false;
	}
	
	/*
	 * Set a property from Map of boolean props
	 */
	public Boolean setBooleanProperty(String propertyName, boolean propertyVal){
		return booleanProperties.put(propertyName, propertyVal);
	}

	/**
	 * Returns an empty map only when no mask map is set at all. If the map exists but has no entry
	 * for the type, this returns null.
	 */
	public Map<String,String> getMaskMapForType(String type) {
		return maskMap!= null ? maskMap.get(type) : new HashMap();
	}

	/*
	 * Returns the map of masks for each type.
	 */
	public Map<String, Map<String, String>> getMaskMap(){
		return maskMap;
	}

	public Map<String, String> getExportFormats(){
		// Created lazily, so callers never get null. A null passed to the setter is replaced on
		// the next read.
		if (exportFormats==null) exportFormats = new HashMap<String, String>();
		return exportFormats;
	}

	public void setExportFormats(Map<String,String> exportFormats){
		this.exportFormats = exportFormats;
	}

	public void setMaskMap(Map<String,Map<String,String>> maskMap){
		this.maskMap = maskMap;
	}
	
	public Map getOperatorTypedMap(){
		return operatorTypedMap;
	}
	
	public void setOperatorTypedMap(Map operatorTypedMap){
		this.operatorTypedMap = operatorTypedMap;
	}
	
	public void copyGenericDataFromOldViewModel(ViewModel oldViewModel){
		this.setMessages(oldViewModel.getMessages());
		this.setLocale(oldViewModel.getLocale());
		this.setTimeZone(oldViewModel.getTimeZone());
		this.setMaskMap(oldViewModel.getMaskMap());
		this.setTheme(oldViewModel.getTheme());
		this.setReportGenerators(oldViewModel.getReportGenerators());
		this.setOperatorTypedMap(oldViewModel.getOperatorTypedMap());
		this.setExportFormats(oldViewModel.getExportFormats());
	}
	
	public void copyPropertyMapFromState(AdhocState state){
		this.setPropertyMap(state.getPropertyMap());
	}
	
	/**
	 * Wraps each comma-separated token in single quotes. For example, "a.js,b.js" becomes
	 * "['a.js','b.js']". Empty tokens are skipped, so "a,,b" gives "['a','b']" and "" gives "[]".
	 * Tokens are not trimmed, and null input returns null.
	 */
	private String arrangeStringAsJSArray(String input){
		if (input == null)
			return null;
		
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		
		StringTokenizer st = new StringTokenizer(input, ",");
		
		while(st.hasMoreTokens()){
			String thisToken = st.nextToken();
			sb.append("'" + thisToken + "'");
			if(st.hasMoreTokens()){
				sb.append(",");
			}
		}
		sb.append("]");
		
		return sb.toString();
	}
	
	/*
	 * The list of CSS scripts that should be loaded with the current view. Javascript. Should
	 * be returned in the array format: ['stylesheet1', 'stylesheet2', ...].
	 */
	public String getViewStylesheetsAsJSArray(){
		return arrangeStringAsJSArray(getViewStylesheets());
	}

	/*
	 * The list of CSS scripts that should be loaded with the current view. Javascript. Should
	 * be returned in the array format: 'stylesheet1,stylesheet2,...'.
	 */
	public String getViewStylesheets(){
		return viewStylesheets;
	}
	
	public void setViewStylesheets(String viewStylesheetsString){
		this.viewStylesheets = viewStylesheetsString;
	}	
	
	
	/*
	 * The list of JS scripts that should be loaded with the current view. Javascript. Should
	 * be returned in the array format: ['script1', 'script2', ...].
	 */
	public String getViewScriptsAsJSArray(){
		return arrangeStringAsJSArray(getViewScripts());
	}

	/*
	 * The list of JS scripts that should be loaded with the current view. Javascript. Should
	 * be returned in the array format: 'script1,script2,...'.
	 */
	public String getViewScripts(){
		return viewScripts;
	}
	
	public void setViewScripts(String viewScriptsString){
		this.viewScripts = viewScriptsString;
	}
	
	public String getAjaxControllerURL(){
		return ajaxControllerURL;
	}
	
	/*
	 * See javadoc for getAjaxControllerURL
	 */
	public void setAjaxControllerURL(String ajaxControllerURL){
		this.ajaxControllerURL = ajaxControllerURL;
	}
	
	public String getMainViewName(){
		return mainViewName;
	}
	
	public void setMainViewName(String mainViewName){
		this.mainViewName = mainViewName;
	}
	
	public String getTheme(){
		return theme;
	}
	
	public void setTheme(String theme){
		this.theme = theme;
	}

	public Map<String, String> getThemes() {
		return themes;
	}

	public void setThemes(Map<String, String> themes) {
		this.themes = themes;
	}
	
	public Set<String> getThemeKeys() {
        // Themes must be set before this is called.
        return themes.keySet();
	}

	/**
	 * If building the action model fails, the error is logged and "{}" is returned, so the client
	 * still gets a parseable empty object.
	 */
	public String getClientActionModelDocument() {
        Document document = ActionModelServiceImpl.getInstance().getActionModelMenu(getActionModelContext());
        String data;
		try {
            data = ActionModel.getInstance().generateClientActionModel(this, document);
		} catch (Exception e) {
            log.error(String.format(ERR_MSG, getActionModelContext()), e);
            data = DEFAULT_DATA;
		}
		
		return data;
	}
	
	public abstract String getActionModelContext();

	public Map getPropertyMap() {
		return propertyMap;
	}


	public void setPropertyMap(Map propertyMap) {
		this.propertyMap = propertyMap;
	}
	
	public void setAllViewResources(Map<String,Map<String,String>> viewResources) {
		this.allViewResources = viewResources;
	}
	
	public Map<String,Map<String,String>> getAllViewResources() {
		return allViewResources;
	}

	/**
	 * Built once, from a copy of DEFAULT overlaid with the current context's entries. Both entries
	 * must exist. Later changes to the view context or the defaults do not reach this cached map.
	 */
	public Map<String,String> getViewResources() {
		if (viewResources==null) {
			viewResources = new HashMap<String, String>(allViewResources.get("DEFAULT"));
			// The defaults are copied before this check, but the cached map is assigned, so a
			// later call would skip both the check and the overlay.
			if (viewContext==null) throw new RuntimeException("getViewResources() called before viewContext set");
			viewResources.putAll(allViewResources.get(viewContext));
		}
		return viewResources;
	}

	public String getViewResource(String resourceName) {
		// Never returns null. A missing name throws, and the message names the context.
		String resource = getViewResources().get(resourceName);
		if (resource==null) throw new IllegalArgumentException("could not find resource '"+resourceName+"' for context '"+viewContext+"' or under defaults");
		return resource;
	}

	public void setDefaultViewResource(String name, String binding) {
		// Creates the outer map and the DEFAULT entry on demand. Defaults added after
		// getViewResources has built its cache are not seen there.
		if (allViewResources==null) {
			allViewResources = new HashMap<String, Map<String, String>>();
		}
		Map<String,String> defaults = allViewResources.get("DEFAULT");
		if (defaults==null) {
			defaults = new HashMap<String, String>();
			allViewResources.put("DEFAULT", defaults);
		}
		defaults.put(name, binding);
	}

	public String getViewContext() {
		return viewContext;
	}

	public void setViewContext(String viewContext) {
		this.viewContext = viewContext;
	}

	/**
	 * <p>
	 * These are the registered report generators which can be delegated to for
	 * a special visualization view
	 * </p>
	 */
	public List<ReportGeneratorMetadata> getReportGenerators() {
		// Created lazily, so this never returns null.
		if(reportGenerators == null){
			reportGenerators = new ArrayList<ReportGeneratorMetadata>(10);
		}
		return reportGenerators;
	}

	/**
	 * <p>
	 * Sets a list of registered report generators which can be delegated
	 * to for a special visualization view
	 * </p>
	 */
	public void setReportGenerators(List<ReportGeneratorMetadata> reportGenerators) {
		this.reportGenerators = reportGenerators;
	}

}
