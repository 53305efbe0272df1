/*
 * Holds the view state of one dashboard page: the frame lists, layout and paper settings,
 * screen-size values, and the position and size staged for the next frame to add or move. The
 * *AsJSArray methods turn the frame lists, the dashboard parameters and the clickable control IDs
 * into text made of JavaScript assignment statements on a localContext object, one statement per
 * property. Several members read the shared DashboardState, so it must be set before getName,
 * getTitleBandHeight or getControlFramesAsJSArray is called. The frame lists must be set before
 * their JS methods run, and getContentFramesAsJSArray also walks controlFrames, so both content
 * and control frames must be present first.
 */
package com.brirenex.ji.adhoc;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;

/**
 * A mutable bean: each setter stores the reference it is given, so later changes to a list or map
 * passed in show up in the strings generated from it.
 */
public class DashboardViewModel extends ViewModelImpl{
    /**
     * Returned unchanged by getRegularTitleClass for the title element of the dashboard.
     */
    public static final String TITLE_CLASS = "dashboardTitleStyle";
    /**
     * Not final, but nothing in this class reassigns it; getActionModelContext returns it.
     */
    private static String ACTION_MODEL_CONTEXT = "dashboard";
    private DashboardState state; // reference to the operational state of the dashboard
    /**
     * The two calendar patterns are only stored and returned here; nothing in this class formats
     * with them.
     */
    private String calendarDatePattern;
    private String calendarDateTimePattern;
    private String title; // the title of this dashboard
    private String layoutSize; // the size setting for this dashboard

	// the following are used to populate parts of the dashboard page
    private List contentFrames;
    /**
     * Each element must be a DashboardControlFrame, and its parameter name is used both as a key
     * into each content frame's mappings and as a key into the state's formatted input control
     * values.
     */
    private List controlFrames;
    /**
     * Each element must be a DashboardTextFrame, per the cast in getTextFramesAsJSArray.
     */
    private List textFrames;
    /**
     * Each element must be a DashboardClickableFrame, per the cast in getClickableFramesAsJSArray.
     */
    private List clickableFrames;

    // and these populate context variables used to manage page behavior
    private int gridSize;
    private String paperSize;
    private int layoutLeft;
    private int layoutTop;
    private int layoutWidth;
    private int layoutHeight;
    
    private int screenSizeWidth; //used by the screen size indicator
    private int screenSizeHeight; //used by the screen size indicator
    
    private String nextContentFrameName; // used by various context menu processing to identify a report frame for action
    private int nextContentFrameLeft; // used when moving or adding a new report frame
    private int nextContentFrameTop; // used when moving or adding a new report frame
    private int nextContentFrameWidth; // used when moving or adding a new report frame
    private int nextContentFrameHeight; // used when moving or adding a new report frame
    
    private int nextNonContentFrameLeft; // used when moving or adding a new control
    private int nextNonContentFrameTop; // used when moving or adding a new control
    private int nextNonContentFrameWidth; // used when moving or adding a new control
    private int nextNonContentFrameHeight; // used when moving or adding a new control
    
    private boolean displayNextContentFrameCue; // a flag to manage visibility of the next content frame cue
    private boolean resyncRequired; // this is true when the remote and local dashboard state need to be made consistent
    private List autoRefreshOptions; // the set of auto refresh settings available to the user
    private List layoutSizeOptions; // the set of layout size settings available to the user
    private boolean useAbsoluteSizing; // indication of how height and width values are presented
    
    /**
     * Keys are parameter names and values are DashboardParameter objects; the LinkedHashMap's
     * insertion order sets the order in which getControlsAsJSArray numbers the controls.
     */
    private LinkedHashMap dashboardParameters; // holds all of the Dashboard Level Input Controls
    /**
     * Each element is turned to text with String.valueOf before escaping, so non-string IDs are
     * written using their toString form.
     */
    private List clickableControlIDs; // used to collect and transfer the IDs of controls added to the Clickable Area grid
    private boolean oversized;
    private boolean cannotResize;
    /**
     * Only stored and returned here; nothing in this class multiplies by it.
     */
    private float conversionFactor;

    @Override
    public String getViewType() {
        return "dashboard";
    }

	/**
	 * Reads the "dashboardName" entry from the state's property map and casts it to String, so the
	 * entry must hold a String or be absent, which gives null.
	 */
	public String getName() {
		return (String)this.state.getPropertyMap().get("dashboardName");
	}
	
    public String getCustomResourceType() {
        return "customResourceType";
    }
    
    public List getContentFrames() {
        return contentFrames;
    }

    public void setContentFrames(List contentFrames) {
        this.contentFrames = contentFrames;
    }

    public List getControlFrames() {
        return controlFrames;
    }

    public void setControlFrames(List controlFrames) {
        this.controlFrames = controlFrames;
    }

    public List getTextFrames() {
        return textFrames;
    }

    public void setTextFrames(List textFrames) {
        this.textFrames = textFrames;
    }

    public List getClickableFrames(){
    	return clickableFrames;
    }
    
    public void setClickableFrames(List clickableFrames) {
    	this.clickableFrames = clickableFrames;
    }

    public String getNextContentFrameName() {
        return nextContentFrameName;
    }

    public void setNextContentFrameName(String nextContentFrameName) {
        this.nextContentFrameName = nextContentFrameName;
    }

    public int getGridSize() {
        return gridSize;
    }

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

	@Override
	public String getRegularTitleClass() {
		return TITLE_CLASS;
	}
	
	/**
	 * Falls back to the localized placeholder when no title was set, so callers get display text
	 * instead of null.
	 */
	@Override
	public String getTitle() {
		if (title == null) {
			return getPlaceholderTitle();
		}
		return title;
	}
	
	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * A title counts as present only when the title bar is showing, a title was set, and it
	 * differs from the placeholder; a title set to exactly the placeholder text therefore reports
	 * false, the same as an unset one.
	 */
	@Override
	public boolean getHasTitle() {
		return getTitleBarShowing() && title != null && !title.equals(getPlaceholderTitle());
	}
	
	/**
	 * Looks up the ADH_725_DASHBOARD_SELECTOR message with no arguments in the current locale, so
	 * its text follows the user's language.
	 */
	@Override
	public String getPlaceholderTitle() {
		return getMessages().getMessage("ADH_725_DASHBOARD_SELECTOR", null, getLocale());
	}

	public String getLayoutSize() {
		return layoutSize;
	}

	public void setLayoutSize(String layoutSize) {
		this.layoutSize = layoutSize;
	}

    /**
     * Read live from the state's "titleHeight" property each time, not cached in a field.
     */
    public int getTitleBandHeight() {
    	return state.getIntProperty("titleHeight");
    }

    public int getLayoutLeft() {
        return layoutLeft;
    }

    public void setLayoutLeft(int layoutLeft) {
        this.layoutLeft = layoutLeft;
    }

    public int getLayoutTop() {
        return layoutTop;
    }

    public void setLayoutTop(int layoutTop) {
        this.layoutTop = layoutTop;
    }

    public int getLayoutWidth() {
        return layoutWidth;
    }

    public void setLayoutWidth(int layoutWidth) {
        this.layoutWidth = layoutWidth;
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    public void setLayoutHeight(int layoutHeight) {
        this.layoutHeight = layoutHeight;
    }

    /**
     * Lets the page decide whether to draw the outline for the next content frame.
     */
    public boolean getDisplayNextContentFrameCue() {
        return displayNextContentFrameCue;
    }

    public void setDisplayNextContentFrameCue(boolean displayNextFrameCue) {
        this.displayNextContentFrameCue = displayNextFrameCue;
    }

    public String getPaperSize(){
		return paperSize;
	}
	
	public void setPaperSize(String paperSize){
		this.paperSize = paperSize;
	}

	public String getCalendarDatePattern() {
		return calendarDatePattern;
	}

	public void setCalendarDatePattern(String calendarDatePattern) {
		this.calendarDatePattern = calendarDatePattern;
	}

	public String getCalendarDateTimePattern() {
		return calendarDateTimePattern;
	}

	public void setCalendarDateTimePattern(String calendarDateTimePattern) {
		this.calendarDateTimePattern = calendarDateTimePattern;
	}
	
	public DashboardState getState(){
		return state;
	}
	
	public void setState(DashboardState state){
		this.state = state;		
	}
	
	public List getClickableControlIDs(){
		return clickableControlIDs;
	}
	
	public void setClickableControlIDs(List clickableControlIDs){
		this.clickableControlIDs = clickableControlIDs;
	}
	
    /**
     * Emits one JavaScript object per content frame at index i, first creating it with {} and then
     * assigning properties. String values are escaped with escapeJs and wrapped in double quotes,
     * while numbers and booleans are appended raw. For example, a first frame named r1 yields
     * localContext.contentFrames[0]['name']="r1"; followed by the other properties.
     */
    public String getContentFramesAsJSArray() {
        StringBuilder text = new StringBuilder();
        text.append("localContext.contentFrames = new Array();\n");
        for (int i = 0; i < contentFrames.size(); i++) {
            DashboardContentFrame thisFrame = (DashboardContentFrame)contentFrames.get(i);
            text.append("localContext.contentFrames[").append(i).append("]={};\n");
            text.append("localContext.contentFrames[").append(i).append("]['name']=\"").append(escapeJs(thisFrame.getName())).append("\";\n");
            text.append("localContext.contentFrames[").append(i).append("]['source']=\"").append(escapeJs(thisFrame.getSource())).append("\";\n");
            text.append("localContext.contentFrames[").append(i).append("]['uri']=\"").append(escapeJs(thisFrame.getURI())).append("\";\n");
            // The resource name is HTML-escaped before the JavaScript escape, so a name such as
            // A&B reaches the script as A&amp;B and can be inserted into markup as is.
            text.append("localContext.contentFrames[").append(i).append("]['resourceName']=\"").append(escapeJs(StringEscapeUtils.escapeHtml(thisFrame.getResourceName()))).append("\";\n");
            text.append("localContext.contentFrames[").append(i).append("]['resourceType']=\"").append(escapeJs(thisFrame.getResourceType())).append("\";\n");
            text.append("localContext.contentFrames[").append(i).append("]['left']=").append(thisFrame.getLeft()).append(";\n");
            text.append("localContext.contentFrames[").append(i).append("]['top']=").append(thisFrame.getTop()).append(";\n");
            text.append("localContext.contentFrames[").append(i).append("]['width']=").append(thisFrame.getWidth()).append(";\n");
            text.append("localContext.contentFrames[").append(i).append("]['height']=").append(thisFrame.getHeight()).append(";\n");
            text.append("localContext.contentFrames[").append(i).append("]['hasScrollBars']=").append(thisFrame.getHasScrollBars()).append(";\n");
            text.append("localContext.contentFrames[").append(i).append("]['autoRefresh']=\"").append(escapeJs(thisFrame.getAutoRefresh())).append("\";\n");
            text.append("localContext.contentFrames[").append(i).append("]['resizeable']=").append(thisFrame.getIsResizeable()).append(";\n");
            text.append("localContext.contentFrames[").append(i).append("]['reportWidth']=").append(thisFrame.getReportWidth()).append(";\n");
            text.append("localContext.contentFrames[").append(i).append("]['reportHeight']=").append(thisFrame.getReportHeight()).append(";\n");
            // Each content frame gets one extra property per control frame, keyed by the control's
            // parameter name and holding this frame's mapping for it. An unmapped parameter gets
            // an empty string, so the page sees every control key on every frame. A mapping value
            // that is not a String would fail the cast.
            for (Iterator iterator = controlFrames.iterator(); iterator.hasNext();) {
                DashboardControlFrame thisControlFrame = (DashboardControlFrame) iterator.next();
                String thisParamName = thisControlFrame.getParamName();
                Object mappingValue = thisFrame.getParamMappings().get(thisParamName);
                String mappingValueString = mappingValue != null ? (String)mappingValue : "";
                text.append("localContext.contentFrames[").append(i);
                text.append("]['").append(escapeJs(thisParamName)).append("']='");
                text.append(escapeJs(mappingValueString)).append("';\n");
            }
            // Only custom content frames get the customContent key; for the other frames the page
            // finds it undefined.
            if (thisFrame instanceof DashboardCustomContentFrame) {
            	text.append("localContext.contentFrames[").append(i).append("]['customContent']=true;\n");
            }
        }
        
        return text.toString();
    }
    
    /**
     * Emits one JavaScript object per control frame, with the same pattern of double-quoted
     * escaped strings and raw numbers and booleans as the content frame output.
     */
    public String getControlFramesAsJSArray() {
        StringBuilder text = new StringBuilder();
        text.append("localContext.controlFrames = new Array();\n");
        for (int i = 0; i < controlFrames.size(); i++) {
            DashboardControlFrame thisFrame = (DashboardControlFrame)controlFrames.get(i);
            text.append("localContext.controlFrames[").append(i).append("]={};\n");
            DashboardParameter parameter = (DashboardParameter) getState().getReportParameters().get(thisFrame.getParamName());
            text.append("localContext.controlFrames[").append(i).append("]['name']=\"").append(escapeJs(thisFrame.getName())).append("\";\n");
            text.append("localContext.controlFrames[").append(i).append("]['paramName']=\"").append(escapeJs(thisFrame.getParamName())).append("\";\n");
            // paramValue is written only when the state holds formatted values for this parameter.
            // The stored value must be an Object[], which JSONArray prints as a JSON array
            // literal; for example, values a and b become ["a","b"]. Without an entry the key is
            // left out entirely.
            if (state.getFormattedInputControlValues().containsKey(thisFrame.getParamName())) {
                JSONArray paramValue = new JSONArray(Arrays.asList((Object[])state.getFormattedInputControlValues().get(thisFrame.getParamName())));
                text.append("localContext.controlFrames[").append(i).append("]['paramValue']=").append(paramValue.toString()).append(";\n");
            }
            
            text.append("localContext.controlFrames[").append(i).append("]['dataType']=\"").append(escapeJs(thisFrame.getDataType())).append("\";\n");
            text.append("localContext.controlFrames[").append(i).append("]['left']=").append(thisFrame.getLeft()).append(";\n");
            text.append("localContext.controlFrames[").append(i).append("]['top']=").append(thisFrame.getTop()).append(";\n");
            text.append("localContext.controlFrames[").append(i).append("]['width']=").append(thisFrame.getWidth()).append(";\n");
            text.append("localContext.controlFrames[").append(i).append("]['height']=").append(thisFrame.getHeight()).append(";\n");
            text.append("localContext.controlFrames[").append(i).append("]['resizeable']=").append(thisFrame.getIsResizeable()).append(";\n");
            
            // Searches the label-type text frames in the state for the first one whose input
            // control reference equals this control's parameter name, and uses its
            // dashTextFrameLabel property as the label. The break stops at that first match.
            // Frames with a null reference are skipped, and when nothing matches no label key is
            // written.
            List<DashboardTextFrame> dashboardLabelFrames = state.getFrames("labelType");
            for (DashboardTextFrame dashboardLabelFrame:dashboardLabelFrames) {
            	String inputControlReference = dashboardLabelFrame.getInputControlReference();
            	if (inputControlReference != null && inputControlReference.equals(thisFrame.getParamName())){
            		text.append("localContext.controlFrames[").append(i).append("]['label']=\"")
            		.append(StringEscapeUtils.escapeJavaScript(dashboardLabelFrame.getProperty("dashTextFrameLabel"))).append("\";\n");        		
            		break;
            	}
            }
        }
        return text.toString();
    }

    /**
     * Emits one JavaScript object per text frame. The label text goes straight through
     * escapeJavaScript, while the other strings pass through escapeJs. A null input control
     * reference therefore becomes the text null in the script, not an empty value.
     */
    public String getTextFramesAsJSArray() {
        StringBuilder text = new StringBuilder();
        text.append("localContext.textFrames = new Array();\n");
        for (int i = 0; i < textFrames.size(); i++) {
            DashboardTextFrame thisFrame = (DashboardTextFrame)textFrames.get(i);
            text.append("localContext.textFrames[").append(i).append("]={};\n");
            text.append("localContext.textFrames[").append(i).append("]['name']=\"").append(escapeJs(thisFrame.getName())).append("\";\n");
            text.append("localContext.textFrames[").append(i).append("]['textLabel']=\"").append(StringEscapeUtils.escapeJavaScript(thisFrame.getTextLabel())).append("\";\n");
            text.append("localContext.textFrames[").append(i).append("]['fontSize']=").append(thisFrame.getTextFontSize()).append(";\n");
            text.append("localContext.textFrames[").append(i).append("]['left']=").append(thisFrame.getLeft()).append(";\n");
            text.append("localContext.textFrames[").append(i).append("]['top']=").append(thisFrame.getTop()).append(";\n");
            text.append("localContext.textFrames[").append(i).append("]['width']=").append(thisFrame.getWidth()).append(";\n");
            text.append("localContext.textFrames[").append(i).append("]['height']=").append(thisFrame.getHeight()).append(";\n");
            text.append("localContext.textFrames[").append(i).append("]['resizeable']=").append(thisFrame.getIsResizeable()).append(";\n");
            text.append("localContext.textFrames[").append(i).append("]['fontResizes']=").append(thisFrame.getFontResizes()).append(";\n");
            text.append("localContext.textFrames[").append(i).append("]['maxFontSize']=").append(thisFrame.getMaxFontSize()).append(";\n");
            text.append("localContext.textFrames[").append(i).append("]['inputControlRef']=\"").append(escapeJs(thisFrame.getInputControlReference())).append("\";\n");
        }
        return text.toString();
    }

    /**
     * Emits one JavaScript object per clickable frame: name, function and image source as escaped
     * quoted strings, then raw geometry and the resizeable flag.
     */
    public String getClickableFramesAsJSArray() {
        StringBuilder text = new StringBuilder();
        text.append("localContext.clickableFrames = new Array();\n");
        for (int i = 0; i < clickableFrames.size(); i++) {
        	DashboardClickableFrame thisFrame = (DashboardClickableFrame)clickableFrames.get(i);
            text.append("localContext.clickableFrames[").append(i).append("]={};\n");
            text.append("localContext.clickableFrames[").append(i).append("][\'name\']=\"").append(escapeJs(thisFrame.getName())).append("\";\n");
            text.append("localContext.clickableFrames[").append(i).append("][\'function\']=\"").append(escapeJs(thisFrame.getFunction())).append("\";\n");
            text.append("localContext.clickableFrames[").append(i).append("][\'imageSrc\']=\"").append(escapeJs(thisFrame.getImageSrc())).append("\";\n");            
            text.append("localContext.clickableFrames[").append(i).append("][\'left\']=").append(thisFrame.getLeft()).append(";\n");
            text.append("localContext.clickableFrames[").append(i).append("][\'top\']=").append(thisFrame.getTop()).append(";\n");
            text.append("localContext.clickableFrames[").append(i).append("][\'width\']=").append(thisFrame.getWidth()).append(";\n");
            text.append("localContext.clickableFrames[").append(i).append("][\'height\']=").append(thisFrame.getHeight()).append(";\n");
            text.append("localContext.clickableFrames[").append(i).append("]['resizeable']=").append(thisFrame.getIsResizeable()).append(";\n");
        }
        return text.toString();
    }
    
    /**
     * Sorts each dashboard parameter that has an input control into the multiReport or
     * singleReport array, numbering each array on its own from 0. The 'other' array is created
     * here, but this method writes nothing into it. For example, parameters A tied to 2 frames, B
     * tied to 1 and C tied to 3 give multiReport[0]=A, singleReport[0]=B and multiReport[1]=C.
     */
    public String getControlsAsJSArray() {
    	StringBuilder text = new StringBuilder();
    	text.append("localContext.controls = {};\n");
    	text.append("localContext.controls['singleReport']=[];\n");
    	text.append("localContext.controls['multiReport']=[];\n");
    	text.append("localContext.controls['other']=[];\n");
    	// Both counters start at -1 and are raised before use, so the first entry in each category
    	// gets index 0 and the indices have no gaps.
    	int singleReportCount = -1;
    	int multiReportCount = -1;
    	for (Iterator iterator = dashboardParameters.keySet().iterator(); iterator.hasNext();) {
			String thisName = (String) iterator.next();
			DashboardParameter thisParam = (DashboardParameter)dashboardParameters.get(thisName);
			// Null parameters and parameters without an input control are skipped and use up no
			// index.
			if (thisParam != null && thisParam.getInputControl() != null) {
				String category = null;
				int count = -1;
				// More than one associated frame makes a parameter multi-report; a parameter tied
				// to exactly one frame, or to none, counts as single-report.
				boolean isMultiReport = thisParam.getAssociatedFrames().size() > 1;
				if(isMultiReport){

						multiReportCount++;
						count = multiReportCount;
						category="multiReport";
				}
				else{

						singleReportCount++;
						count = singleReportCount;
						category="singleReport";

				}



				// Uses the category and count chosen above; the name is wrapped in single quotes,
				// and the label is escaped with escapeJavaScript directly, not through escapeJs.
				text.append("localContext.controls['").append(category).append("']");
				text.append("[").append(count).append("] = {};\n");
				text.append("localContext.controls['").append(category).append("']");
				text.append("[").append(count).append("]['name'] = '").append(escapeJs(thisName)).append("';\n");
				text.append("localContext.controls['").append(category).append("']");
				text.append("[").append(count).append("]['label'] = '").append(StringEscapeUtils.escapeJavaScript(thisParam.getDisplayLabel())).append("';\n");
			}
		}
    	
    	return text.toString();
    }
    
    /**
     * Writes the IDs in list order as single-quoted strings at indices 0 to size-1. An empty list
     * yields only the array declaration.
     */
    public String getAddedClickableControlIDsAsJSArray() {
		StringBuilder text = new StringBuilder();
		text.append("localContext.clickableControlIDs = new Array();\n");
		
		int index=0;
		for(;index<clickableControlIDs.size(); index++){
			text.append("localContext.clickableControlIDs[").append(index).append("]='");
			text.append(escapeJs(clickableControlIDs.get(index))).append("';\n");
		}
    	
		return text.toString();
    }

    /**
     * String.valueOf turns null into the four-character text null and any other object into its
     * toString form before escaping, so every generated property gets some text.
     */
    private static String escapeJs(Object value) {
        return StringEscapeUtils.escapeJavaScript(String.valueOf(value));
    }
    
    public int getNextContentFrameLeft() {
        return nextContentFrameLeft;
    }

    public void setNextContentFrameLeft(int nextContentFrameLeft) {
        this.nextContentFrameLeft = nextContentFrameLeft;
    }

    public int getNextContentFrameTop() {
        return nextContentFrameTop;
    }

    public void setNextContentFrameTop(int nextContentFrameTop) {
        this.nextContentFrameTop = nextContentFrameTop;
    }

    public int getNextContentFrameWidth() {
        return nextContentFrameWidth;
    }

    public void setNextContentFrameWidth(int nextContentFrameWidth) {
        this.nextContentFrameWidth = nextContentFrameWidth;
    }

    public int getNextContentFrameHeight() {
        return nextContentFrameHeight;
    }

    public void setNextContentFrameHeight(int nextContentFrameHeight) {
        this.nextContentFrameHeight = nextContentFrameHeight;
    }
    
    public int getNextNonContentFrameLeft() {
    	return nextNonContentFrameLeft;
    }
    
    public void setNextNonContentFrameLeft(int nextControlFrameLeft){
    	nextNonContentFrameLeft = nextControlFrameLeft;
    }
    
    public int getNextNonContentFrameTop() {
    	return nextNonContentFrameTop;
    }
    
    public void setNextNonContentFrameTop(int nextControlFrameTop){
    	nextNonContentFrameTop = nextControlFrameTop;
    }

    public int getNextNonContentFrameWidth() {
    	return nextNonContentFrameWidth;
    }
    
    public void setNextNonContentFrameWidth(int nextControlFrameWidth){
    	nextNonContentFrameWidth = nextControlFrameWidth;
    }

    public int getNextNonContentFrameHeight() {
    	return nextNonContentFrameHeight;
    }
    
    public void setNextNonContentFrameHeight(int nextControlFrameHeight){
    	nextNonContentFrameHeight = nextControlFrameHeight;
    }

    public boolean isResyncRequired() {
		return resyncRequired;
	}

	public void setResyncRequired(boolean resyncRequired) {
		this.resyncRequired = resyncRequired;
	}

	public List getAutoRefreshOptions() {
		return autoRefreshOptions;
	}

	public void setAutoRefreshOptions(List autoRefreshOptions) {
		this.autoRefreshOptions = autoRefreshOptions;
	}

	public List getLayoutSizeOptions() {
		return layoutSizeOptions;
	}

	public void setLayoutSizeOptions(List layoutSizeOptions) {
		this.layoutSizeOptions = layoutSizeOptions;
	}

	public LinkedHashMap getDashboardParameters() {
		return dashboardParameters;
	}

	public void setDashboardParameters(LinkedHashMap reportParameters) {
		this.dashboardParameters = reportParameters;
	}
	
	public boolean getUseAbsoluteSizing(){
		return useAbsoluteSizing;
	}
	
	/**
	 * This setter does not follow the setX naming used by the other setters; its getter is
	 * getUseAbsoluteSizing.
	 */
	public void useAbsoluteSizing(boolean absolute){
		useAbsoluteSizing = absolute;
	}
	
	public int getScreenSizeHeight(){
		return screenSizeHeight;
	}
	
	public void setScreenSizeHeight(int screenSizeHeight){
		this.screenSizeHeight = screenSizeHeight;
	}
	
	public int getScreenSizeWidth(){
		return screenSizeWidth;
	}
	
	public void setScreenSizeWidth(int screenSizeWidth){
		this.screenSizeWidth = screenSizeWidth;		
	}

	/**
	 * Only stored and returned here; the flag is set from outside.
	 */
	public boolean getIsOversized(){
		return oversized;
	}

	public void setOversized(boolean oversized){
		this.oversized = oversized;
	}

	/**
	 * Only stored and returned here; the flag is set from outside.
	 */
	public boolean getCannotResize() {
		return cannotResize;
	}

	public void setCannotResize(boolean cannotResize) {
		this.cannotResize = cannotResize;
	}

	/**
	 * Saving needs at least one content or text frame; control and clickable frames alone do not
	 * count. When content frames exist, the text frame list is not consulted at all.
	 */
	public boolean getCanSave() {
		return getContentFrames().size() > 0 || getTextFrames().size() > 0;
	}
	
	public float getConversionFactor(){
		return conversionFactor;		
	}
	
	public void setConversionFactor(float conversionFactor){
		this.conversionFactor = conversionFactor;
	}
    
    /**
     * Returns the static context string, which has the same text as getViewType but is kept in its
     * own field.
     */
    @Override
    public String getActionModelContext() {
		return ACTION_MODEL_CONTEXT;
	}
}
