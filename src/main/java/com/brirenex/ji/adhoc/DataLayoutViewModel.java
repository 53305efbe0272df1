/*
 * Holds the state that an ad hoc data layout view reads and edits: page and title layout, which
 * data size is shown, the fields on offer, row-limit counts, undo and redo markers, filters,
 * parameters, the query and date formats. Most members are plain getters and setters that other
 * code fills before rendering. A few values are derived instead: title visibility combines the
 * design-view flag with the title-bar flag and placeholder title from the parent class, and
 * getFilterMap rebuilds an id index of the filter list. Subclasses must supply getCanSave and
 * getFieldsInUse, and toJSON serializes any object through one Jackson mapper shared by all
 * instances.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.jasperserver.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so only subclasses are created; the state is mutable and has no locking, so one
 * instance should be filled and read by one request at a time.
 */
public abstract class DataLayoutViewModel extends ViewModelImpl {
	/**
	 * A null title means none has been set; getTitle then returns the placeholder, while
	 * getHasTitle reads this raw field so it can tell the two cases apart.
	 */
	private String title;
	private int tableWidth;
    private String pageOrientation;
    private String paperSize;
    private String titleHeight;
    private String headerHeight;
	/**
	 * Expected to be "full", "sample" or "nodata", the values the isShowing methods compare
	 * against; any other string makes all three false, and a null set through setDataSize makes
	 * them throw NullPointerException because equals is called on this field.
	 */
	private String dataSize = "sample";
	private String topicName;
    /**
     * Held by reference: setAvailableFields stores the given list without copying, so after
     * copyGenericDataFromOldViewModel the old and new models point at the same list and a change
     * through one is seen by the other.
     */
    private List<ViewModelField> availableFields = new ArrayList<ViewModelField>();
    private boolean isDesignView = true;
    private boolean isForDashboard = false;
    private boolean isEmbeddedDesigner = false;
    private boolean canPivot;
    /**
     * Protected so subclasses can fill it directly; the LinkedHashMap keeps field names in the
     * order they were added.
     */
    protected Map<String, List<String>> fieldAvailableSummaries = new LinkedHashMap<>();

    private boolean hasNoData;
    private boolean hitMaxRows;
    private int fullRowsCount;
    private int maxDataRowsCount;

    private boolean canUndo;
    private boolean canRedo;
    private String modeOnUndo;
    private String modeOnRedo;
    private String nextUndoId;
    private String nextRedoId;
    /**
     * Both default to an immutable empty list, so callers can iterate without null checks, but
     * adding to the default throws UnsupportedOperationException; replace the list through the
     * setter instead.
     */
    private List<String> undoModeNames = Collections.emptyList();
    private List<String> redoModeNames = Collections.emptyList();

    public int getTableWidth() {
        return tableWidth;
    }

    public void setTableWidth(int tableWidth) {
        this.tableWidth = tableWidth;
    }

    public String getPageOrientation() {
        return pageOrientation;
    }

    public void setPageOrientation(String pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public String getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(String paperSize) {
        this.paperSize = paperSize;
    }

    /**
     * Example: in a non-design view whose title is still the placeholder, getHasTitle is false, so
     * the result is 0 even when the title bar is showing.
     */
    @Override
    public int getTitleHeight() {
        // the title bar takes space only if it is showing and we are in design view or the report has a title
        return ((getIsDesignView() || getHasTitle()) && getTitleBarShowing()) ? super.getTitleHeight() : 0;
	}

    public void setTitleHeight(final String titleHeight) {
		this.titleHeight = titleHeight;
	}

	@Override
	public String getTitle(){
        // Substitutes the placeholder only for null; an empty string that was set is returned as
        // it is.
        return title == null ? getPlaceholderTitle() : title;
    }

    @Override
    public void setTitle(final String title) {
		this.title = title;
	}

    /**
     * Uses the field rather than getTitle because getTitle would turn null into the placeholder; a
     * title set to exactly the placeholder text also counts as no title.
     */
    @Override
    public boolean getHasTitle() {
        // the report has a title only if the title bar is showing and a title other than the placeholder is set
        return getTitleBarShowing() && title != null && !title.equals(getPlaceholderTitle());
    }

    public String getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(final String headerHeight) {
        this.headerHeight = headerHeight;
    }

    /**
     * Looks up the info message under the same key as the NO_DATA_MESSAGE constant and then
     * resolves it to the shown text with getMessage.
     */
    public String getNoDataMessage() {
        return getMessage(getInfoMessage("noDataMessage"));
    }

    public boolean getHasNoData() {
        return hasNoData;
    }

    public void setHasNoData(final boolean hasNoData) {
        this.hasNoData = hasNoData;
    }

    public abstract boolean getCanSave();

    public abstract List<String> getFieldsInUse();

    /**
     * The backing field is declared further down and starts false, so a model is read-only until
     * setIsWritable(true) is called.
     */
    public boolean getIsWritable() {
        return isWritable;
    }

    public boolean getIsNotWritable() {
        return !isWritable;
    }

    public void setIsWritable(final boolean writable) {
        isWritable = writable;
    }

    private boolean isWritable;

    /**
     * Returns a CSS display value: an empty string leaves the title element shown, "none" hides
     * it; it follows the same design-view-or-has-title rule as getTitleHeight but ignores the
     * title-bar flag.
     */
    public String getTitleDisplayStyle() {
        return getIsDesignView() || getHasTitle() ? "" : "none";
    }

    public boolean getIsDesignView() {
        return isDesignView;
    }

    public void setIsDesignView(final boolean designView) {
        isDesignView = designView;
    }

    public boolean isForDashboard() {
        return isForDashboard;
    }

    public void setForDashboard(boolean isForDashboard) {
        this.isForDashboard = isForDashboard;
    }

    public boolean isEmbeddedDesigner() {
        return isEmbeddedDesigner;
    }

    public void setEmbeddedDesigner(boolean isEmbeddedDesigner) {
        this.isEmbeddedDesigner = isEmbeddedDesigner;
    }

    /**
     * The parent's generic data is copied first; the cast requires the old model to be a
     * DataLayoutViewModel, and any other ViewModel makes it throw ClassCastException before
     * fields, topic or launch type are copied.
     */
    @Override
    public void copyGenericDataFromOldViewModel(ViewModel oldViewModel) {
        super.copyGenericDataFromOldViewModel(oldViewModel);
        setAvailableFields(((DataLayoutViewModel)oldViewModel).getAvailableFields());
        setTopicName(((DataLayoutViewModel)oldViewModel).getTopicName());
        setLaunchType(((DataLayoutViewModel)oldViewModel).getLaunchType());
    }

    /**
     * Scans the available fields in list order and returns the type of the first name that matches
     * ignoring case; with no match, or a null argument, it returns an empty string.
     */
    private String getCalculatedFieldDataType(final String field) {
		for (final ViewModelField thisField : getAvailableFields()) {
			if (thisField.getName().equalsIgnoreCase(field)) {
				return thisField.getType();
			}
		}
		return "";
	}

    /**
     * Builds a fresh array on each call, one object per available field in list order, carrying
     * name, default display name and type after single-quote escaping.
     */
    @Deprecated
	public JSONArray getAvailableFieldsJSON() throws JSONException {
        final JSONArray json = new JSONArray();
        for(final ViewModelField thisField : getAvailableFields()) {
    		JSONObject jsonField = new JSONObject();
    		jsonField.put("name", StringUtil.escapeSingleQuotes(thisField.getName()));
    		jsonField.put("defaultDisplayName", StringUtil.escapeSingleQuotes(thisField.getDefaultDisplayName()));
    		jsonField.put("type", StringUtil.escapeSingleQuotes(thisField.getType()));
    		json.put(jsonField);
    	}
        return json;
    }

    /**
     * Throws NullPointerException if setAvailableFields was given null, since isEmpty is called on
     * the field.
     */
    public boolean hasAvailableFields() {
        return !availableFields.isEmpty();
    }

    public List<ViewModelField> getAvailableFields()
    {
        return availableFields;
    }

    public void setAvailableFields(List<ViewModelField> availableFields) {
        this.availableFields = availableFields;
    }

    public void setHitMaxRows(boolean hitMaxRows){
        this.hitMaxRows = hitMaxRows;
    }

    public boolean isHitMaxRows() {
        return hitMaxRows;
    }

    public int getFullRowsCount()
    {
        return fullRowsCount;
    }

    public void setFullRowsCount(int fullRowsCount)
    {
        this.fullRowsCount = fullRowsCount;
    }

    public int getMaxDataRowsCount()
    {
        return maxDataRowsCount;
    }

    public void setMaxDataRowsCount(int maxDataRowsCount)
    {
        this.maxDataRowsCount = maxDataRowsCount;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getLaunchType() {
        return launchType;
    }

    public void setLaunchType(String launchType) {
        this.launchType = launchType;
    }

    /**
     * Set directly or copied from the previous model by copyGenericDataFromOldViewModel, and null
     * until one of them runs.
     */
    private String launchType;

    public boolean getCanPivot() {
        return canPivot;
    }

    public void setCanPivot(boolean canPivot) {
        this.canPivot = canPivot;
    }

    private boolean canShowSampleData = true;

    public boolean getCanShowSampleData() {
        return canShowSampleData;
    }

    public void setCanShowSampleData(boolean canShowSampleData) {
        this.canShowSampleData = canShowSampleData;
    }

    /**
     * The comparisons are exact and case-sensitive, so "Full" is not treated as full data.
     */
    public boolean isShowingFullData() {
        return dataSize.equals("full");
    }

    public boolean isShowingSampleDataData() {
        return dataSize.equals("sample");
    }

    public boolean isShowingNoData() {
        return dataSize.equals("nodata");
    }

    public String getDataSize() {
        return dataSize;
    }

    public void setDataSize(String dataSize) {
        this.dataSize = dataSize;
    }

    /**
     * Always true in this class; a subclass that has no group target must override it.
     */
    public boolean getHasGroupTarget() {
        return true;
    }

    /**
     * Returns the fixed constant of 50 rows declared near the end of the class.
     */
    public int getRowSizeToTriggerScrollbar() {
        return ROW_SIZE_TO_TRIGGER_SCROLLBAR;
    }


    public boolean isCanUndo() {
        return canUndo;
    }

    public void setCanUndo(boolean canUndo) {
        this.canUndo = canUndo;
    }

    public boolean isCanRedo() {
        return canRedo;
    }

    public void setCanRedo(boolean canRedo) {
        this.canRedo = canRedo;
    }

    // last undo mode
    public String getModeOnUndo() {
        return modeOnUndo;
    }

    public void setModeOnUndo(String modeOnUndo) {
        this.modeOnUndo = modeOnUndo;
    }

    // last redo mode
    public String getModeOnRedo() {
        return modeOnRedo;
    }

    public void setModeOnRedo(String modeOnRedo) {
        this.modeOnRedo = modeOnRedo;
    }

    //id for next undo
    public String getNextUndoId() {
        return nextUndoId;
    }

    public void setNextUndoId(String id) {
        this.nextUndoId = id;
    }

    //id for next redo
    public String getNextRedoId() {
        return nextRedoId;
    }

    public void setNextRedoId(String id) {
        this.nextRedoId = id;
    }

    public String getComplexExpression() {
        return complexExpression;
    }

    public void setComplexExpression(String complexExpression) {
        this.complexExpression = complexExpression;
    }

    public boolean getIsComplexFilterPodShown() {
        return isComplexFilterPodShown;
    }

    public void setComplexFilterPodShown(boolean complexFilterPodShown) {
        isComplexFilterPodShown = complexFilterPodShown;
    }

    public boolean getIsComplexFilterPodMinimized() {
        return isComplexFilterPodMinimized;
    }

    public void setComplexFilterPodMinimized(boolean complexFilterPodMinimized) {
        isComplexFilterPodMinimized = complexFilterPodMinimized;
    }

    public boolean isFiltersDraft() {
        return isFiltersDraft;
    }

    public void setFiltersDraft(boolean filtersDraft) {
        this.isFiltersDraft = filtersDraft;
    }

    public List<DynamicFilterObject> getExistingFilters() {
        return existingFilters;
    }

    /**
     * Rebuilds the index on every call, keyed by filter id in list order; if two filters share an
     * id the later one replaces the earlier value while the key keeps its first position, and a
     * null list gives an empty map.
     */
    public Map<String, DynamicFilterObject> getFilterMap(){
        final Map<String,DynamicFilterObject> map = new LinkedHashMap<String,DynamicFilterObject>();
        if(existingFilters != null){
            for(DynamicFilterObject f : existingFilters){
                map.put(f.getId(), f);
            }
        }
        return map;
    }

    public void setExistingFilters(List<DynamicFilterObject> existingFilters) {
        this.existingFilters = existingFilters;
    }

    public boolean isFilterResetRequired() {
        return isFilterResetRequired;
    }

    public void setFilterResetRequired(boolean filterResetRequired) {
        isFilterResetRequired = filterResetRequired;
    }

    /**
     * Comes back null unless setComplexExpression has been called.
     */
    private String complexExpression;       //complex calculated field expression
    private boolean isComplexFilterPodShown = false;  // is complex expression pod shown
    private boolean isComplexFilterPodMinimized = false;
    private boolean isFiltersDraft = false;
    /**
     * Defaults to an immutable empty list, so getExistingFilters never returns null unless null is
     * set explicitly.
     */
    private List<DynamicFilterObject> existingFilters = Collections.emptyList();
    private boolean isFilterResetRequired = false;
    /**
     * Maps each parameter name to its array of values; the default is an immutable empty map, so
     * replace it through the setter rather than putting into it.
     */
    private Map<String, String[]> adhocParameters = Collections.emptyMap();
    private boolean saveParametersAsDefault = false;
    /**
     * The query starts as an empty string, while canViewQuery is a Boolean that stays null until
     * set, so callers must handle three states.
     */
    private String query = "";
    private Boolean canViewQuery;
    private String dateFormat;
    private String dateTimeFormat;
    private String timeFormat;
    private String calendarDateFormat;
    private String calendarDateTimeFormat;
    private String calendarTimeFormat;
    private String validationDatePattern;
    private String validationDateTimePattern;
    private String validationTimePattern;

    public List<String> getUndoModeNames() {
        return undoModeNames;
    }

    public void setUndoModeNames(List<String> undoModeNames) {
        this.undoModeNames = undoModeNames;
    }

    public List<String> getRedoModeNames() {
        return redoModeNames;
    }

    public void setRedoModeNames(List<String> redoModeNames) {
        this.redoModeNames = redoModeNames;
    }

    public Map getFormulaMap() {
        return this.formulaMap;
    }

    private Map formulaMap;
    private Map specialFormulaMap;

    /**
     * Any failure during serialization, checked or not, is rethrown as an unchecked
     * RuntimeException that keeps the original as its cause.
     */
    public String toJSON(Object jsonMe) {
        String retVal;

        try {
            retVal = jsonMapper.writeValueAsString(jsonMe);
        } catch (Exception ex) {
            throw new RuntimeException("nastiness creating json", ex);
        }

        return retVal;
    }

    public Map<String, String[]> getAdhocParameters() {
        return adhocParameters;
    }

    public void setAdhocParameters(Map<String, String[]> adhocParameters) {
        this.adhocParameters = adhocParameters;
    }

    public boolean isSaveParametersAsDefault() {
        return saveParametersAsDefault;
    }

    public void setSaveParametersAsDefault(boolean saveParametersAsDefault) {
        this.saveParametersAsDefault = saveParametersAsDefault;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Boolean getCanViewQuery() {
        return canViewQuery;
    }

    public void setCanViewQuery(Boolean canViewQuery) {
        this.canViewQuery = canViewQuery;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getCalendarDateFormat() {
        return calendarDateFormat;
    }

    public void setCalendarDateFormat(String calendarDateFormat) {
        this.calendarDateFormat = calendarDateFormat;
    }

    public String getCalendarDateTimeFormat() {
        return calendarDateTimeFormat;
    }

    public void setCalendarDateTimeFormat(String calendarDateTimeFormat) {
        this.calendarDateTimeFormat = calendarDateTimeFormat;
    }

    public String getCalendarTimeFormat() {
        return calendarTimeFormat;
    }

    public void setCalendarTimeFormat(String calendarTimeFormat) {
        this.calendarTimeFormat = calendarTimeFormat;
    }

    public String getValidationDatePattern() {
        return validationDatePattern;
    }

    public void setValidationDatePattern(String validationDatePattern) {
        this.validationDatePattern = validationDatePattern;
    }

    public String getValidationDateTimePattern() {
        return validationDateTimePattern;
    }

    public void setValidationDateTimePattern(String validationDateTimePattern) {
        this.validationDateTimePattern = validationDateTimePattern;
    }

    public String getValidationTimePattern() {
        return validationTimePattern;
    }

    public void setValidationTimePattern(String validationTimePattern) {
        this.validationTimePattern = validationTimePattern;
    }

    public Map<String, List<String>> getFieldAvailableSummaries() {
        return fieldAvailableSummaries;
    }

    public void setFieldAvailableSummaries(Map<String, List<String>> fieldAvailableSummaries) {
        this.fieldAvailableSummaries = fieldAvailableSummaries;
    }

    //Message Keys
    public static final String NO_DATA_MESSAGE="noDataMessage";

    // number of rows needed to trigger the scrollbar
    private static final int ROW_SIZE_TO_TRIGGER_SCROLLBAR = 50;

    // viewConfig info
    public static final String VIEW_SCRIPTS = "viewScripts";
    public static final String VIEW_STYLESHEETS = "viewStylesheets";
    public static final String AJAX_CONTROLLER_URL = "ajaxControllerURL";
    public static final String MAIN_VIEW_NAME = "mainViewName";
    public static final String REPORT_PAGE = "reportPage";
    public static final String JSP_PATH = "JSPPath";
    public static final String SHOW_DISPLAY_MANAGER_PROPERTY = "showDisplayManager";

    /**
     * Static, so every instance and every toJSON call share this single mapper, created once when
     * the class is loaded.
     */
    private static ObjectMapper jsonMapper = new ObjectMapper();
}
