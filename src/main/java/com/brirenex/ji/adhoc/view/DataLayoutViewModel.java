/*
 * Abstract base view model for ad hoc data layout views. It mostly holds plain properties that
 * callers set and views read: title and page layout, data size and row counts, undo/redo state,
 * complex filter state, date formats, unresolved references and domain label flags. A few getters
 * derive values from several fields, among them title height and visibility, the data size checks,
 * the filter map keyed by id and the domain label toggle. copyGenericDataFromOldViewModel carries
 * available fields, topic name and launch type over from an earlier model, which must itself be a
 * DataLayoutViewModel. Subclasses supply getCanSave and getFieldsInUse.
 */
package com.brirenex.ji.adhoc.view;

import com.brirenex.ji.adhoc.DynamicFilterObject;
import com.brirenex.ji.adhoc.ViewModel;
import com.brirenex.ji.adhoc.ViewModelField;
import com.brirenex.ji.adhoc.ViewModelImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.jasperserver.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataLayoutViewModel extends ViewModelImpl {
    /**
     * Key handed to getInfoMessage by getNoDataMessage; the looked-up value is then resolved
     * through getMessage.
     */
    public static final String NO_DATA_MESSAGE = "noDataMessage";


    /**
     * Fixed at 50 and exposed only through getRowSizeToTriggerScrollbar; there is no setter, so
     * every instance reports the same value.
     */
    private static final int ROW_SIZE_TO_TRIGGER_SCROLLBAR = 50;
    public static final String VIEW_SCRIPTS = "viewScripts";
    public static final String VIEW_STYLESHEETS = "viewStylesheets";
    public static final String AJAX_CONTROLLER_URL = "ajaxControllerURL";
    public static final String MAIN_VIEW_NAME = "mainViewName";
    public static final String REPORT_PAGE = "reportPage";
    public static final String JSP_PATH = "JSPPath";
    public static final String SHOW_DISPLAY_MANAGER_PROPERTY = "showDisplayManager";
    public static final String USE_DOMAIN_LABELS = "useDomainLabels";
    public static final String USE_DOMAIN_LABELS_INITIALLY = "useDomainLabelsInitially";
    /**
     * One static mapper shared by all instances; toJSON is its only user here.
     */
    private static ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * LinkedHashMap keeps entries in insertion order, but the setters replace the whole map with
     * whatever map the caller passes.
     */
    protected Map<String, List<String>> fieldAvailableSummaries = new LinkedHashMap<String, List<String>>();
    protected Map<String, List<String>> fieldAvailableTimeSummaries = new LinkedHashMap<String, List<String>>();
    private boolean canPivot;
    private String title;
    private int tableWidth;
    private String pageOrientation, paperSize, titleHeight, headerHeight;
    private boolean canShowSampleData = true;
    /**
     * Defaults to "sample". The isShowing... checks call equals on this field, so setting it to
     * null makes them throw NullPointerException.
     */
    private String dataSize = "sample";
    private String launchType;
    private String topicName;
    /**
     * Starts empty, so hasAvailableFields is false until a list is set. The setter stores the
     * caller's list as is, and a null list makes hasAvailableFields throw.
     */
    private List<ViewModelField> availableFields = new ArrayList<ViewModelField>();
    /**
     * Defaults to true, which shows the title area and its height even when no title of its own
     * has been set.
     */
    private boolean isDesignView = true;
    private boolean isForDashboard = false;
    private boolean isEmbeddedDesigner = false;
	private boolean hasNoData;
    private boolean hitMaxRows;
    private int fullRowsCount; //ROWS IN DATA
    private int maxDataRowsCount; //MAX ROWS for full set

    private boolean canUndo;
    private boolean canRedo;
    private String modeOnUndo;
    private String modeOnRedo;
    private String nextUndoId;
    private String nextRedoId;
    /**
     * Both lists start as immutable empty lists; their setters store the given list reference
     * rather than a copy.
     */
    private List<String> undoModeNames = Collections.emptyList();
    private List<String> redoModeNames = Collections.emptyList();

    private Map formulaMap;
    private Map specialFormulaMap;
    private boolean isWritable;
    private String complexExpression;
    private boolean isComplexFilterPodShown = false;
    private boolean isComplexFilterPodMinimized = false;
    private boolean isFiltersDraft = false;
    /**
     * Starts as an immutable empty list. getFilterMap also accepts null here and then returns an
     * empty map.
     */
    private List<DynamicFilterObject> existingFilters = Collections.emptyList();
    private boolean isFilterResetRequired = false;
    /**
     * Starts as an immutable empty map, so getAdhocParameters returns non-null until a caller sets
     * null.
     */
    private Map<String, String[]> adhocParameters = Collections.emptyMap();
    private boolean saveParametersAsDefault = false;

    private String query = "";
    /**
     * Boxed so that null can mean "not set"; getCanViewQuery reads null as false.
     */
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
    private List<String> unresolvedReferences;
    private List<String> unresolvedSources;
    /**
     * Unlike the other two unresolved lists, the constructor does not initialise this one, so its
     * getter returns null until the setter is called.
     */
    private List<String> unresolvedMetadataReferences;
    /**
     * These boxed flags are unboxed in allowToggleUseDomainLabels. A null value reached there
     * throws NullPointerException.
     */
    private Boolean domainDatasource = false;
    private boolean useDomainLabelsInitially = true;
    private Boolean useDomainLabels = false;
    private Boolean hasModifiedLabels = false;
    private Boolean newDomainView = false;

    /**
     * Gives two of the three unresolved lists a non-null empty default, so callers can iterate
     * them without a null check.
     */
    public DataLayoutViewModel() {
        unresolvedReferences = Collections.emptyList();
        unresolvedSources = Collections.emptyList();
    }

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
     * Returns the superclass height only when the title bar is showing and the view is either in
     * design mode or has a real title; otherwise 0. For example, with design view false and title
     * null, getHasTitle is false, so the result is 0 whatever the superclass height is.
     */
    public int getTitleHeight() {
        return (this.getIsDesignView() || this.getHasTitle()) && this.getTitleBarShowing() ? super.getTitleHeight() : 0;
    }

    public void setTitleHeight(String titleHeight) {
        this.titleHeight = titleHeight;
    }

    /**
     * Falls back to the placeholder while no title has been set, so a stored null never reaches
     * the caller.
     */
    public String getTitle() {
        if (title == null)
            return getPlaceholderTitle();
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A title counts as present only when the bar is showing, a title was set, and it differs from
     * the placeholder. A title equal to the placeholder text is treated as absent, so outside
     * design view it is hidden.
     */
    public boolean getHasTitle() {
        return getTitleBarShowing() && (title!=null) && !title.equals(getPlaceholderTitle());
    }

    public String getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(String headerHeight) {
        this.headerHeight = headerHeight;
    }


    public String getNoDataMessage() {
        return getMessage(getInfoMessage(NO_DATA_MESSAGE));
    }


    public boolean getHasNoData() {
        return hasNoData;
    }

    public void setHasNoData(boolean hasNoData) {
        this.hasNoData = hasNoData;
    }



    /**
     * Each subclass decides whether its layout can be saved.
     */
    public abstract boolean getCanSave();
    
    public abstract List<String> getFieldsInUse();

    /**
     * @return whether the model is writable
     */
    public boolean getIsWritable() {
        return isWritable;
    }

    /**
     * @return whether the model is not writable
     */
    public boolean getIsNotWritable() {
        return !isWritable;
    }

    /**
     * not writable by default.
     */
    public void setIsWritable(boolean writable) {
        isWritable = writable;
    }

    /**
     * Returns a CSS display value: an empty string keeps the default display and "none" hides the
     * title. Unlike getTitleHeight, this does not consult getTitleBarShowing.
     */
    public String getTitleDisplayStyle() {
        return this.getIsDesignView() || this.getHasTitle() ? "" : "none";
    }

    public boolean getIsDesignView() {
        return isDesignView;
    }

    public void setIsDesignView(boolean designView) {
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
     * Calls super first, then casts; passing a model of any other type throws ClassCastException
     * after the superclass copy has already run. The available field list is shared by reference
     * with the old model, not copied.
     */
    public void copyGenericDataFromOldViewModel(ViewModel oldViewModel) {
        super.copyGenericDataFromOldViewModel(oldViewModel);

        final DataLayoutViewModel casted = (DataLayoutViewModel) oldViewModel;
        this.setAvailableFields(casted.getAvailableFields());
        this.setTopicName(casted.getTopicName());
        this.setLaunchType(casted.getLaunchType());
    }

	/**
	 * Matches the field name ignoring case and returns the type of the first match; it returns an
	 * empty string when no available field matches.
	 */
	private String getCalculatedFieldDataType(String field) {
        for (ViewModelField thisField : getAvailableFields()) {
            if (thisField.getName().equalsIgnoreCase(field)) {
                return thisField.getType();
            }
        }
        return "";
    }

    /**
     * @deprecated don't use it
     */
    @Deprecated
    public JSONArray getAvailableFieldsJSON() throws JSONException {
        // Builds one JSON object per available field, with name, default display name and type,
        // each run through escapeSingleQuotes.
        JSONArray json = new JSONArray();
        for (ViewModelField thisField : getAvailableFields()) {
            JSONObject jsonField = new JSONObject();
            jsonField.put("name", StringUtil.escapeSingleQuotes(thisField.getName()));
            jsonField.put("defaultDisplayName", StringUtil.escapeSingleQuotes(thisField.getDefaultDisplayName()));
            jsonField.put("type", StringUtil.escapeSingleQuotes(thisField.getType()));
            json.put(jsonField);
        }
        return json;
    }

    public boolean hasAvailableFields() {
        // Throws NullPointerException if setAvailableFields was given null.
        return !availableFields.isEmpty();
    }

    public List<ViewModelField> getAvailableFields() {
        return availableFields;
    }

    public void setAvailableFields(List<ViewModelField> availableFields) {
        this.availableFields = availableFields;
    }

    public void setHitMaxRows(boolean hitMaxRows) {
        this.hitMaxRows = hitMaxRows;
    }

    public boolean isHitMaxRows() {
        return hitMaxRows;
    }

    public int getFullRowsCount() {
        return fullRowsCount;
    }

    public void setFullRowsCount(int fullRowsCount) {
        this.fullRowsCount = fullRowsCount;
    }

    public int getMaxDataRowsCount() {
        return maxDataRowsCount;
    }

    public void setMaxDataRowsCount(int maxDataRowsCount) {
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

    public boolean getCanPivot() {
        return canPivot;
    }

    public void setCanPivot(boolean canPivot) {
        this.canPivot = canPivot;
    }

    public boolean getCanShowSampleData() {
        return canShowSampleData;
    }

    public void setCanShowSampleData(boolean canShowSampleData) {
        this.canShowSampleData = canShowSampleData;
    }

    /**
     * These three compare against fixed strings; any other dataSize value makes all three return
     * false.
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

    public List<String> getUnresolvedReferences() {
        return unresolvedReferences;
    }

    public void setUnresolvedReferences(Collection<String> unresolvedReferences) {
        // Copies into a new ArrayList, so later changes to the caller's collection do not show
        // here; null becomes an immutable empty list, so the getter never returns null.
        this.unresolvedReferences = unresolvedReferences != null ? new ArrayList<String>(unresolvedReferences) : Collections.<String>emptyList();
    }

    public List<String> getUnresolvedSources() {
        return unresolvedSources;
    }

    public void setUnresolvedSources(Collection<String> unresolvedSources) {
        // Same copy-or-empty rule as setUnresolvedReferences.
        this.unresolvedSources = unresolvedSources != null ? new ArrayList<String>(unresolvedSources) : Collections.<String>emptyList();
    }

    public List<String> getUnresolvedMetadataReferences() {
        return unresolvedMetadataReferences;
    }

    public void setUnresolvedMetadataReferences(Collection<String> unresolvedMetadataReferences) {
        // Null becomes an empty list, so after any call to this setter the getter no longer
        // returns null.
        this.unresolvedMetadataReferences = unresolvedMetadataReferences != null ? new ArrayList<String>(unresolvedMetadataReferences) :
                Collections.<String>emptyList();
    }

    public String getDataSize() {
        return dataSize;
    }

    public void setDataSize(String dataSize) {
        this.dataSize = dataSize;
    }

    public boolean getHasGroupTarget() {
        // Constant true for this class; a subclass has to override this method to report
        // otherwise.
        return true;
    }

    public int getRowSizeToTriggerScrollbar() {
        return ROW_SIZE_TO_TRIGGER_SCROLLBAR;
    }

    //Undo Redo bits
    //--------------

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

    public String getModeOnUndo() {
        return modeOnUndo;
    }

    public void setModeOnUndo(String modeOnUndo) {
        this.modeOnUndo = modeOnUndo;
    }

    public String getModeOnRedo() {
        return modeOnRedo;
    }

    public void setModeOnRedo(String modeOnRedo) {
        this.modeOnRedo = modeOnRedo;
    }

    public String getNextUndoId() {
        return nextUndoId;
    }

    public void setNextUndoId(String nextUndoId) {
        this.nextUndoId = nextUndoId;
    }

    public String getNextRedoId() {
        return nextRedoId;
    }

    public void setNextRedoId(String nextRedoId) {
        this.nextRedoId = nextRedoId;
    }

    //Complex filter bits
    //-------------------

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
        isFiltersDraft = filtersDraft;
    }

    public List<DynamicFilterObject> getExistingFilters() {
        return existingFilters;
    }

    public Map<String, DynamicFilterObject> getFilterMap() {
        // Keys each filter by its id, in list order. If two filters share an id, the later one
        // replaces the value but the key keeps its first position, because LinkedHashMap
        // re-insertion does not reorder.
        Map<String, DynamicFilterObject> map = new LinkedHashMap<String, DynamicFilterObject>();
        if (existingFilters != null) {
            for (DynamicFilterObject f : existingFilters) {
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
        return formulaMap;
    }

    // Serializes the given object to a JSON string
    public String toJSON(Object jsonMe) {
        try {
            // Any serialization failure is rethrown as an unchecked RuntimeException that wraps
            // the cause, so callers need no checked exception handling.
            return jsonMapper.writeValueAsString(jsonMe);
        } catch (Exception e) {
            throw new RuntimeException("nastiness creating json", e);
        }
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

    public boolean getCanViewQuery() {
        // Null (never set) is reported as false.
        return canViewQuery != null ? canViewQuery.booleanValue() : false;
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

    public Map<String, List<String>> getFieldAvailableTimeSummaries() {
        return fieldAvailableTimeSummaries;
    }

    public void setFieldAvailableTimeSummaries(Map<String, List<String>> fieldAvailableTimeSummaries) {
        this.fieldAvailableTimeSummaries = fieldAvailableTimeSummaries;
    }

    public Boolean hasDomainDatasource() {
        return domainDatasource;
    }

    public void setDomainDatasource(Boolean domainDatasource) {
        this.domainDatasource = domainDatasource;
    }

    public Boolean isUseDomainLabels() {
        return useDomainLabels;
    }

    public void setUseDomainLabels(Boolean useDomainLabels) {
        this.useDomainLabels = useDomainLabels;
    }


    public boolean isUseDomainLabelsInitially() {
        return useDomainLabelsInitially;
    }

    public void setUseDomainLabelsInitially(boolean useDomainLabelsInitially) {
        this.useDomainLabelsInitially = useDomainLabelsInitially;
    }

    public Boolean getHasModifiedLabels() {
        return hasModifiedLabels;
    }

    public void setHasModifiedLabels(Boolean hasModifiedLabels) {
        this.hasModifiedLabels = hasModifiedLabels;
    }

    public Boolean isNewDomainView() {
        return newDomainView;
    }

    public void setNewDomainView(Boolean newDomainView) {
        this.newDomainView = newDomainView;
    }

    public Boolean allowToggleUseDomainLabels() {
        // Toggling is allowed only for a domain datasource when labels were not used initially, or
        // when labels were modified in a new domain view. Example: domain true, initially true,
        // modified true, new view false gives false. Short-circuiting means newDomainView is
        // unboxed only when hasModifiedLabels is true, so a null there throws only on that path.
        return hasDomainDatasource() && (!isUseDomainLabelsInitially() || (getHasModifiedLabels() && isNewDomainView()));
    }

}
