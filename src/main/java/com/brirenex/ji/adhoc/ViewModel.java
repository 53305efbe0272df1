package com.brirenex.ji.adhoc;

import com.brirenex.jasperserver.api.engine.common.service.ActionModelSupport;
import com.brirenex.ji.metadata.ReportGeneratorMetadata;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.context.MessageSource;

/*
 * Interface to any kind of view model for any viewable part
 * of the adhoc.  This includes the toolbar and any others
 * that need to get to the infrastructure stuff like theme, 
 * locale, messages
 */
public interface ViewModel extends ActionModelSupport {

	/*
	 * Get a string name identifying the kind of view model
	 */
	public String getViewType();

	/**
	 * Top of the member tree. Table views flatten it through getChildMembers.
	 */
	public ViewModelMember getRoot();

	public String getInfoMessage(String infoKey);

	public void setInfoMessage(String infoKey, String infoMessage);
	
	// keeping track of pass for recursive calls
	public int getDepth();

	public void incrementDepth();

	/*
	 * Get title of current 'view' table, crosstab, chart etc.
	 */
	public String getTitle();

	public void setTitle(String title);
	
	/*
	 * get Placeholder title - don't save this to reportUnit.
	 */
	public String getPlaceholderTitle();

	/*
	 * get class for applying to the title bar.
	 */
	public String getTitleBarClass();
	
	/**
	 * get visibility of title bar.
	 */
	public boolean getTitleBarShowing();
	
	/**
	 * set visibility of title bar.
	 */
	public void setTitleBarShowing(boolean show);


	/*
	 * A base CSS class for title bars.
	 */
	public String getRegularTitleClass();

	/*
	 * Get a property from the Map of boolean props
	 */
	public boolean getBooleanProperty(String propertyName);

	/*
	 * Set a property from Map of boolean props
	 */
	public Boolean setBooleanProperty(String propertyName, boolean propertyVal);

	/*
	 * Map of text masks by type such as
	 * boolean, integer, long, double, float
	 */
	public Map<String,Map<String,String>> getMaskMap();
	public void setMaskMap(Map<String,Map<String,String>> maskMap);

	public Map<String,String> getExportFormats();
	public void setExportFormats(Map<String,String> exportFormats);

	public MessageSource getMessages();

	public void setMessages(MessageSource messages);

	public Locale getLocale();

	public void setLocale(Locale locale);

	public TimeZone getTimeZone();
	public void setTimeZone(TimeZone tz);

	public String getMessage(String messageKey);

	/*
	 * Map of operators that need translation
	 */
	public Map getOperatorTypedMap();

	public void setOperatorTypedMap(Map operatorTypedMap);
	
	/*
	 * The list of JS scripts that should be loaded with the current view. Javascript. Should
	 * be returned in the array format: ['script1', 'script2', ...].
	 */
	public String getViewScriptsAsJSArray();

	/*
	 * The list of JS scripts that should be loaded with the current view. Javascript. Should
	 * be returned in the array format: 'script1,script2,...'.
	 */
	public String getViewScripts();
	
	public void setViewScripts(String viewScriptsString);

	/*
	 * The list of CSS scripts that should be loaded with the current view. Javascript. Should
	 * be returned in the array format: ['stylesheet1', 'stylesheet2', ...].
	 */
	public String getViewStylesheetsAsJSArray();

	/*
	 * The list of CSS scripts that should be loaded with the current view. Javascript. Should
	 * be returned in the array format: 'stylesheet1,stylesheet2,...'.
	 */
	public String getViewStylesheets();
	
	public void setViewStylesheets(String viewStylesheetsString);		

	/*
	 * The AJAX controller URL.
	 */
	public String getAjaxControllerURL();

	/*
	 * See javadoc for getAjaxControllerURL
	 */
	public void setAjaxControllerURL(String ajaxControllerURL);

	public String getMainViewName();
	
	public void setMainViewName(String mainViewName);
	
	public String getTheme();
	
	
	public void setTheme(String themeLink);
	
	public Map<String, String> getThemes();
	public void setThemes(Map<String, String> themes);
	
	/**
	 * Carries over messages, locale, time zone, masks, theme, report generators, operator map and
	 * export formats. Title, view context, view resources and property map are not copied.
	 */
	public void copyGenericDataFromOldViewModel(ViewModel oldViewModel);
	public void copyPropertyMapFromState(AdhocState state);
	
	public void setViewContext(String viewContext);
	public String getViewContext();
	
	public void setDefaultViewResource(String name, String value);
	/**
	 * Looks in the current view context first, then in the DEFAULT resources.
	 */
	public String getViewResource(String name);
	public Map<String,String> getViewResources();
	
	public Map getPropertyMap();

	public List<ReportGeneratorMetadata> getReportGenerators();

	public void setReportGenerators(List<ReportGeneratorMetadata> reportGenerators);
}
