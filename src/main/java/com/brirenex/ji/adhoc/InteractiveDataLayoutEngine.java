/*
 * Builds the data-layout view model from an ad hoc unified state, fetches the working data set,
 * and turns the state's sub-filters into DynamicFilterObject entries for the filter pane.
 * commonViewModelInit copies flags, formats, undo and redo details and the existing filters onto
 * the view model, then hands over to the superclass. initWorkingDataSet gets a query from a
 * design-mode or display-mode state adapter, has the strategy compile it, and keeps the compiled
 * query, whose native text later view model inits show. Filter translation runs
 * getExistingFilters, then updateLegacyDateExpressionString, translateSubFilter,
 * getJSONForExpression and createFilterObject. That chain, initWorkingDataSet and getMaxMinValues
 * all call the strategy, so setStrategy (or the two-argument getExistingFilters) must run first.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionJSONConverter;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.TimeLiteral;
import com.brirenex.commons.dataset.expr.TimestampLiteral;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.ExpressionBuilderFactory;
import com.brirenex.ji.adhoc.history.UndoStackItem;
import com.brirenex.jasperserver.core.util.StringUtil;
import com.brirenex.jasperserver.war.cascade.InputControlsLogicService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.adhoc.action.filters.AdhocFilterUtils;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.query.AbstractQuery;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AbstractCompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc_engine.migration.converter.StateAdapterFactory;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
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

import javax.annotation.Resource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateMidnight;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Subclasses supply getViewType. Row-window fields travel between engines through updateRowState,
 * and layout results computed in another engine's state come back through updateDerivedState.
 */
public abstract class InteractiveDataLayoutEngine extends InteractiveEngine{

    protected final Log log = LogFactory.getLog(getClass());

    protected static final int MIN_FIRST_FETCH_SIZE = 40;

    /**
     * getDetailedViewType appends these suffixes in this order, design suffix first.
     */
    protected static final String DESIGNER_SUFFIX = "_designer";
    protected static final String FOR_DASHBOARD_SUFFIX = "_forDashboard";
    /**
     * Marker for an empty set value.
     */
    protected static final String EMPTY_SET = "EMPTY_SET";
    /**
     * Returned by getComplexExpression when the state has no complex filter.
     */
    protected static final String NO_VALUE = "";
    /**
     * List values in createFilterObject are rewritten to use this dot when the request locale's
     * decimal separator is a comma.
     */
    private static final String DECIMAL_SEPARATOR = ".";

    private boolean isDesignView = true;
    private boolean isForDashboard = false;
    private boolean isEmbeddedDesigner = false;
    private boolean calcFieldUpdated = false;

    private String reportPage;
    /**
     * Inclusive row window: updateEndDataRow sets the end to start + rowsToFetch - 1, so start 0
     * with 40 rows gives end 39.
     */
    private int startDataRow = 0;
    private int endDataRow = 0;
    private int currentRow;
    /**
     * Integer.MAX_VALUE places no cap; the value is passed to the view model as maxDataRowsCount.
     */
    private int maxDataRows = Integer.MAX_VALUE;

    /**
     * Operator name checked in createFilterObject: date, time or timestamp filters using it have
     * their values replaced by the field's lowest and highest values.
     */
    protected static final String ANY_VALUE_FUNC = "isAnyValue";

    /**
     * Copied to the view model's filterResetRequired flag on every commonViewModelInit.
     */
    private boolean isFilterRestRequired = false;

    private InputControlsLogicService inputControlsLogicService;

    @Resource(name="expressionBuilderFactory")
    private ExpressionBuilderFactory expressionBuilderFactory;

    @Resource(name="messageSource")
    protected MessageSource messageSource;

    @Resource(name="slConfig")
    private ConfigurationObject slConfig;

    /**
     * Marked transient, so Java serialization of the engine leaves it out; it has to be set again
     * through setStrategy before any data or filter work.
     */
    private transient AdhocDataStrategy strategy;

    /**
     * The query the strategy compiled for the last data set; null until one is fetched.
     */
    private transient CompiledQuery compiledQuery;

    /**
     * Row cap for the next data set; null keeps the cap the state gives the query.
     */
    private Integer maxReturnedRows;

    /**
     * Bytes the last working data set reported through getBytesUsed; zero until initWorkingDataSet
     * runs.
     */
    protected long datasetSize;

    @Override
    protected void commonViewModelInit(boolean oldModelExists) throws Exception {

	// Topic name and launch type are written only when no earlier model exists; every other view
	// model value is refreshed on each call.
	AdhocUnifiedState state = (AdhocUnifiedState)getState();

	DataLayoutViewModel dataLayoutViewModel = (DataLayoutViewModel)getViewModel();

	populateViewModelAvailableFields(dataLayoutViewModel);

	//populate some fields
	if (!oldModelExists) {
	    dataLayoutViewModel.setTopicName(state.getTopicName());
	    dataLayoutViewModel.setLaunchType(state.getLaunchType());
	}
	dataLayoutViewModel.setTitle(state.getTitle());
	dataLayoutViewModel.setIsWritable(state.isWritable());
	dataLayoutViewModel.setCanPivot(state.getCanPivot());
	// Sample data is offered unless the state's max-rows string is "0" or "-1"; getMaxRows must
	// not return null, since equals is called on it.
	dataLayoutViewModel.setCanShowSampleData(!this.getState().getMaxRows().equals("0") && !this.getState().getMaxRows().equals("-1"));
	dataLayoutViewModel.setIsDesignView(getIsDesignView());
	dataLayoutViewModel.setForDashboard(this.isForDashboard());
	dataLayoutViewModel.setEmbeddedDesigner(this.isEmbeddedDesigner());
	// Outside design view the data size is always "full"; in design view it follows the state's
	// choice.
	if (!dataLayoutViewModel.getIsDesignView()) {
	    dataLayoutViewModel.setDataSize("full");
	}
	else {
	    dataLayoutViewModel.setDataSize(this.getState().getDataSize());
	}

	dataLayoutViewModel.setFiltersDraft(state.isFiltersDraft());

	// Passing true builds the filters from the raw (draft) sub-filter list, so the pane shows
	// edits that have not yet been applied. This call needs the strategy to be set.
	List<DynamicFilterObject> existingFilters = this.getExistingFilters(true);
	dataLayoutViewModel.setExistingFilters(existingFilters);
	dataLayoutViewModel.setComplexExpression(getComplexExpression());
	dataLayoutViewModel.setComplexFilterPodShown(getUnifiedState().isComplexFilterPodShown());
	dataLayoutViewModel.setComplexFilterPodMinimized(getUnifiedState().isComplexFilterPodMinimized());
	dataLayoutViewModel.setFilterResetRequired(this.isFilterRestRequired());
	dataLayoutViewModel.setUndoModeNames(state.getUndoModes());
	dataLayoutViewModel.setRedoModeNames(state.getRedoModes());

	// crosstab-specific
	if (this.isForCrosstab()) {
	    ((CrosstabViewModel)getViewModel()).setSafeMemberCount(Integer.parseInt(state.getProperty("maxSafeGroupMembers")));
	}

	// Shows the query compiled by the last initWorkingDataSet, or an empty string if no data set
	// has been fetched yet.
	dataLayoutViewModel.setQuery(compiledQuery == null ? "" : compiledQuery.getQueryNativeString());

	dataLayoutViewModel.setCanViewQuery(this.getAdhocEngine().getSlConfig().getCanViewQuery());

	dataLayoutViewModel.setAdhocParameters(state.getFormattedInputControlValues());
	dataLayoutViewModel.setSaveParametersAsDefault(state.isSaveParamsAsDefault());
	dataLayoutViewModel.setMaxDataRowsCount(getMaxDataRows());

	String modeOnUndo = null;
	String undoActionId = null;
	String redoActionId = null;

	// The next undo and redo items are only peeked, not popped. Their mode and action id go to the
	// view model, and both stay null when the manager cannot undo or redo.
	boolean canUndo = state.getUndoManager().canUndo();
	dataLayoutViewModel.setCanUndo(canUndo);
	if (canUndo) {
	    UndoStackItem item = state.getUndoManager().peekNextUndo();
	    modeOnUndo = ((AdhocUnifiedState)item.getState()).getMode();
	    undoActionId = item.getActionId();
	}
	dataLayoutViewModel.setModeOnUndo(modeOnUndo);
	dataLayoutViewModel.setNextUndoId(undoActionId);

	boolean canRedo = state.getUndoManager().canRedo();
	dataLayoutViewModel.setCanRedo(canRedo);
	String modeOnRedo = null;
	if (canRedo) {
	    UndoStackItem item = state.getUndoManager().peekNextRedo();
	    modeOnRedo = ((AdhocUnifiedState)item.getState()).getMode();
	    redoActionId = item.getActionId();
	}
	dataLayoutViewModel.setModeOnRedo(modeOnRedo);
	dataLayoutViewModel.setNextRedoId(redoActionId);
	// Message formats come from the engine's locale field, while the decimal helpers further down
	// use the LocaleContextHolder locale.
	dataLayoutViewModel.setDateFormat(messageSource.getMessage("date.format", null, locale));
	dataLayoutViewModel.setDateTimeFormat(messageSource.getMessage("datetime.format", null, locale));
	dataLayoutViewModel.setTimeFormat(messageSource.getMessage("time.format", null, locale));
	dataLayoutViewModel.setCalendarDateFormat(slConfig.getCalendarDateFormat(locale));
	dataLayoutViewModel.setCalendarDateTimeFormat(slConfig.getCalendarDateTimeFormat(locale));
	dataLayoutViewModel.setCalendarTimeFormat(slConfig.getCalendarTimeFormat(locale));
	dataLayoutViewModel.setValidationDatePattern(messageSource.getMessage("validation.date.pattern", null, locale));
	dataLayoutViewModel.setValidationDateTimePattern(messageSource.getMessage("validation.datetime.pattern", null, locale));
	dataLayoutViewModel.setValidationTimePattern(messageSource.getMessage("validation.time.pattern", null, locale));

	// Property map with defaults for the state's current mode.
	Map props = state.getPropertyMapWithDefaults(state.getMode());

	dataLayoutViewModel.setPropertyMap(props);
	// Summary functions each field may use, keyed by field name; see
	// generateAvailableSummaryFunctions.
	dataLayoutViewModel.setFieldAvailableSummaries(generateAvailableSummaryFunctions(state.getFieldManager()));
	// The superclass runs last, after every data-layout value has been set.
	super.commonViewModelInit(oldModelExists);
    }

    @Override
    public abstract String getViewType(boolean detailed);

    /**
     * Adds "_designer" in design view and then "_forDashboard" for dashboards, so "base" becomes
     * "base_designer_forDashboard" when both hold.
     */
    public String getDetailedViewType(String basicViewType) {

	return basicViewType + 
    		(this.getIsDesignView() ? DESIGNER_SUFFIX : "") + 
    		(isForDashboard() ? FOR_DASHBOARD_SUFFIX : "");

    }

    public void populateViewModelAvailableFields() {

	populateViewModelAvailableFields( (DataLayoutViewModel)getViewModel() );
    }

    /**
     * One ViewModelField per state field, in the state's field order. Name, type and display name
     * have their single quotes escaped. A field counts as used when its name is among the values
     * (not the keys) of the field manager's fieldNamesUsed map.
     */
    protected void populateViewModelAvailableFields(DataLayoutViewModel viewModel) {

	List<ViewModelField> fields = new ArrayList<ViewModelField>();

	AdhocState state = getState();
	Iterator<AdhocField> iter = state.getFieldList().iterator();
	while (iter.hasNext()) {
	    AdhocField stateField = iter.next();
	    ViewModelField thisField = new ViewModelField();
	    thisField.setName(StringUtil.escapeSingleQuotes(stateField.getName()));
	    // The type shown is the categorizer type derived from the field's raw type.
	    thisField.setType(StringUtil.escapeSingleQuotes(CategorizerFactory.getCategorizerType(stateField.getType())));
	    thisField.setDefaultDisplayName(StringUtil.escapeSingleQuotes(stateField.getDisplay()));
	    thisField.setCustomField(stateField.isCalculated());
	    thisField.setAggregateField(stateField.isAggregate());
	    thisField.setUsed(getState().getFieldManager().getFieldNamesUsed().containsValue(stateField.getName()));
	    fields.add(thisField);
	}

	viewModel.setAvailableFields(fields);

    }


    public boolean getIsDesignView() {
        return isDesignView;
    }

    public void setIsDesignView(boolean isDesignView) {
        this.isDesignView = isDesignView;
    }

    @Override
    public boolean isForDashboard() {
	return isForDashboard;
    }

    public void setForDashboard(boolean viewAsDashboardFrame) {
        this.isForDashboard = viewAsDashboardFrame;
    }


    public boolean isEmbeddedDesigner() {
        return isEmbeddedDesigner;
    }

    public void setEmbeddedDesigner(boolean isEmbeddedDesigner) {
        this.isEmbeddedDesigner = isEmbeddedDesigner;
    }

    public boolean isFilterRestRequired() {
        return isFilterRestRequired;
    }

    public void setFilterRestRequired(boolean filterRestRequired) {
        isFilterRestRequired = filterRestRequired;
    }

    // Returns this engine if it already serves the requested mode; otherwise creates
    // a new engine for that mode which takes over this engine's view settings.
    public InteractiveDataLayoutEngine getInteractiveEngineForMode(String mode) {

	if (this.getViewType(false).equals(mode)) {
	    return this;
	}

	// The new engine is created for the same state object. View flags, locale, time zone and the
	// iPad flag are copied so it renders the same way, but the row window is not; updateRowState
	// carries that across.
	InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine)(Object)getAdhocEngine().createInteractiveEngine(getState(), this.locale, clientTimeZone);
	iEngine.setIsDesignView(getIsDesignView());
	iEngine.setEmbeddedDesigner(isEmbeddedDesigner());
	iEngine.setForDashboard(isForDashboard());
	iEngine.setLocale(this.locale);
	iEngine.setClientTimeZone(this.clientTimeZone);
	iEngine.setIPad(this.isIPad());
        
	return iEngine;
    }

    /**
     * Stores the no-data flag on the view model and, when there is no data,
     * a message key that depends on the state of the parameter defaults.
     */
    protected void setNoDataMessage(boolean hasNoData) throws Exception {

	// Does nothing for view models that are not DataLayoutViewModel.
	if (getViewModel() instanceof DataLayoutViewModel) {

	    DataLayoutViewModel viewModel = (DataLayoutViewModel)getViewModel();
	    viewModel.setHasNoData(hasNoData);

	    // The message key is chosen by getParamDefaultsState: 1 picks the ALL_DEFAULTS key, 0
	    // picks the NO_PARAMS key, and any other value picks the MISSING_DEFAULTS key. When
	    // hasNoData is false, an earlier message is left in place.
	    if (hasNoData) {
		String msg;
		if (state.getParamDefaultsState() == 1) {
		    msg = "ADH_167B_NO_DATA_RETURNED_DETAILS_ALL_DEFAULTS";
		}
		else if (state.getParamDefaultsState() == 0) {
		    msg = "ADH_167C_NO_DATA_RETURNED_DETAILS_NO_PARAMS";
		}
		else {
		    msg = "ADH_167A_NO_DATA_RETURNED_DETAILS_MISSING_DEFAULTS";
		}
		viewModel.setInfoMessage("noDataMessage", msg);
	    }
	}

    }

    public WorkingDataSet initWorkingDataSet(boolean isRuntime) throws Exception {

	AdhocUnifiedState adhocUnifiedState = getUnifiedState();

	// The snapshot flag is passed to the strategy before compiling, so the compile sees it.
	strategy.setSnapshotEnabled(adhocUnifiedState.isSnapshotEnabled());

	// The strategy compiles the state's query; a row cap set by a subclass replaces the state's.
	StateAdapterFactory adapters = getAdhocEngine().getStateAdapterFactory();
	// Design view and display view each use their own adapter to turn the state into a query,
	// using the engine's locale and time zone.
	Query query = (isDesignView ? adapters.getDesignModeStateAdapter(adhocUnifiedState, strategy, getLocale(), getTimeZone())
		: adapters.getDisplayModeStateAdapter(adhocUnifiedState, strategy, getLocale(), getTimeZone())).toAdhocQuery(isRuntime);
	// Extra report parameters from the strategy's ad hoc data are added to the query before it is
	// compiled.
	query.addParameters(strategy.getAdhocData().getExtraReportParameters());
	if (maxReturnedRows != null) {
	    ((AbstractQuery) query).setMaxReturnedRows(maxReturnedRows);
	}
	// Stored so later commonViewModelInit calls and getCompiledQuery return this query.
	compiledQuery = strategy.compile(query);

	WorkingDataSet wds;
	// The runtime data set is used only for a runtime, non-OLAP fetch; every other case uses the
	// working data set.
	if (isRuntime && !strategy.isOLAP()) {
	    wds = (WorkingDataSet) compiledQuery.getRuntimeDataSet();
	} else {
	    wds = compiledQuery.getWorkingDataSet();
	}

	datasetSize = wds.getBytesUsed();

	DataLayoutViewModel viewModel = (DataLayoutViewModel) getViewModel();
	// In design view with sample data on a non-OLAP source, the flag is recomputed from the
	// configured sample size and REPORT_MAX_COUNT. For example, 200 sample rows with
	// REPORT_MAX_COUNT 201 gives 200 >= 200, so true. Both values must be non-null, since the
	// comparison unboxes them.
	boolean hitMaxRows = ((AbstractCompiledQuery) compiledQuery).hitMaxRows();
	if (isDesignView && !adhocUnifiedState.usingFullDataSet() && !strategy.isOLAP()) {
	    Integer interactiveModeMaxRowsCount = adhocUnifiedState.getMaxRowsValue();
	    Integer maxQueryRowsCount = (Integer) compiledQuery.getReportParameters().get("REPORT_MAX_COUNT");
	    hitMaxRows = interactiveModeMaxRowsCount >= (maxQueryRowsCount - 1);
	    viewModel.setQuery(compiledQuery.getQueryNativeString());
	}

	viewModel.setHitMaxRows(hitMaxRows);
	viewModel.setFullRowsCount(wds.getFullRowCount());

	if (wds != null) {
            // Because && binds tighter than ||, there is no data when the fetch was not
            // interrupted and the full row count is 0, or when a filter is set and the filtered
            // row count is 0. An interrupted fetch with 0 rows and no filter is not reported as
            // empty.
            setNoDataMessage(!strategy.wasInterrupted() && wds.getFullRowCount() == 0 || wds.getFilter() != null && wds.getRowCount() == 0);
        }

	return wds;
    }

    public int getStartDataRow() {
	return this.startDataRow;
    }

    public void setStartDataRow(int startDataRow) {
	this.startDataRow = startDataRow;
    }

    public int getEndDataRow() {
	return this.endDataRow;
    }

    public void setEndDataRow(int endDataRow) {
	this.endDataRow = endDataRow;
    }

    /**
     * Counts from the current start row, so start 40 with rowsToFetch 40 gives end 79.
     */
    public void updateEndDataRow(int rowsToFetch) {
	this.setEndDataRow(this.startDataRow + rowsToFetch - 1);
    }


    public int getMaxDataRows() {
        return maxDataRows;
    }

    public void setMaxDataRows(int maxDataRows) {
        this.maxDataRows = maxDataRows;
    }

    public int getCurrentRow() {
	return currentRow;
    }

    public void setCurrentRow(int currentRow) {
	this.currentRow = currentRow;
    }

    /**
     * Copies the row window and the row cap from another engine, for example one made by
     * getInteractiveEngineForMode.
     */
    public void updateRowState(InteractiveDataLayoutEngine engine) {
	setCurrentRow(engine.currentRow);
	setStartDataRow(engine.startDataRow);
	setEndDataRow(engine.endDataRow);
	setMaxDataRows(engine.maxDataRows);
    }

    /**
     * Copies layout values computed in another engine's state back into this engine's state: the
     * crosstab column count for a crosstab engine, or the actual table width for a table engine.
     * Other engine types copy nothing.
     */
    public void updateDerivedState(InteractiveDataLayoutEngine engine) {

	AdhocUnifiedState originalState = (AdhocUnifiedState)this.getState();
	AdhocUnifiedState clonedState = (AdhocUnifiedState)engine.getState();
	if (engine instanceof InteractiveCrosstabEngine) {
	    originalState.getCrosstabState().setNumberOfColumns(clonedState.getCrosstabState().getNumberOfColumns());
	}
	if (engine instanceof InteractiveTableEngine) {
	    originalState.setActualTableWidth(clonedState.getActualTableWidth());
	}

    }

    public AdhocUnifiedState getUnifiedState() {
	  return (AdhocUnifiedState)this.getState();
    }

    protected AdhocDataStrategy getStrategy() {
      return strategy;
    }

    protected void setStrategy(AdhocDataStrategy strategy) {
      this.strategy = strategy;
    }

    /**
     * Once set, this cap replaces the state's row cap on every later initWorkingDataSet.
     */
    protected void setMaxReturnedRows(int maxReturnedRows) {
      this.maxReturnedRows = maxReturnedRows;
    }

    protected CompiledQuery getCompiledQuery() {
      return compiledQuery;
    }

    /**
     * Leaves the given strategy set on this engine after it returns.
     */
    public List<DynamicFilterObject> getExistingFilters(AdhocDataStrategy strategy, boolean draft) throws Exception {

      this.setStrategy(strategy);
      return getExistingFilters(draft);

    }

    public List<DynamicFilterObject> getExistingFilters(boolean draft)
		    throws Exception {
	List<DynamicFilterObject> dynamicFilterObjects = new ArrayList<DynamicFilterObject>();

	// The report parameter values are copied into a new map, and initSubFilterList works on that
	// copy.
	Map<String, String> reportParams = new HashMap<String, String>(
			getState().getReportParameterValues());

	Map<String, String> filterPodStates = getUnifiedState()
			.getFilterPodStates();
	Map<String, String> filterPodOperatorStates = getUnifiedState()
			.getFilterPodOperatorStates();

	ExpressionEvaluator evaluator = strategy.getAdhocData()
			.getFieldExpressionEvaluator();

	// Has to run before either sub-filter list is read, because it builds those lists from the
	// state and the parameter values.
	strategy.initSubFilterList(getUnifiedState(), reportParams);

	List<SubFilter> subFilterList;

	if (draft) {
	    subFilterList = getUnifiedState().getRawSubFilterList();
	} else {
	    subFilterList = getUnifiedState().getSubFilterList();
	}

	// Legacy date literals in each sub-filter are corrected first, and this can rewrite its stored
	// expression string. One sub-filter can yield several filter objects.
	for (SubFilter subFilter : subFilterList) {
	    updateLegacyDateExpressionString(subFilter, evaluator);
	    dynamicFilterObjects
			    .addAll(translateSubFilter(subFilter, evaluator, getState()));
	}

	// Both pod flags depend only on whether the filter id is a key in the state's maps; the map
	// values are ignored.
	for (DynamicFilterObject obj : dynamicFilterObjects) {

	    obj.setFilterPodMinimized(filterPodStates.containsKey(obj
			    .getId()));
	    obj.setFilterOperatorDisplayed(filterPodOperatorStates
			    .containsKey(obj.getId()));

	}

	// The used flag is set only when a complex filter exists, and it is true when the complex
	// expression references the filter's letter.
	SubFilter complexFilter = getUnifiedState().getComplexFilter();
	if (complexFilter != null) {
	    Set<String> refs = ExpressionEvaluator.getReferences(complexFilter
			    .getExpression(evaluator));
	    for (DynamicFilterObject obj : dynamicFilterObjects) {
		obj.setUsed(refs.contains(obj.getFilterLetter()));
	    }
	}

	return dynamicFilterObjects;

    }

    public void reorderSubFilter(int oldIndex, int newIndex) throws Exception {
        Map<String, String> reportParams = new HashMap<String, String>(getState().getReportParameterValues());
	getUnifiedState().reorderSubFilter(oldIndex, newIndex);
    }

    /**
     * The sub-filter's expression must be an Operator. The field type is read from the first
     * variable along the leftmost operand chain, or else from the evaluator's variable with that
     * full name. Without a type nothing changes, and the expression string is rewritten only when
     * some literal was replaced.
     */
    void updateLegacyDateExpressionString(SubFilter subFilter, ExpressionEvaluator evaluator) throws Exception
    {
      Operator originalExpr = (Operator) subFilter.getExpression(evaluator);
      Expression operand = getFirstVariableOperand(originalExpr.getOperand(0));

      if (operand == null) {
        return;
      }

      ObjectType filedType = operand.getObjectType();

      if (filedType == null) {
        String variableName = ((Variable) operand).getFullName();
        Variable variable = evaluator.getVariable(variableName);
        if (variable == null) {
          return;
        }

        filedType = variable.getObjectType();
        if (filedType == null) {
          return;
        }
      }

      boolean shouldUpdate = updateLegacyDateLiterals(originalExpr, filedType, evaluator);
      if (shouldUpdate) {
        subFilter.setExpressionString(originalExpr.toTranslatedString());
      }

    }

    /**
     * Follows operand 0 down nested operators until it reaches a variable. For f(g(x), 5) this
     * returns x; it returns null when a non-variable, non-operator operand is reached first.
     */
    private Expression getFirstVariableOperand(Expression operand) {

      if (Expression.ExpressionType.VARIABLE.equals(operand.getExpressionType()) ) {
        return operand;
      }

      else if (operand instanceof Operator) {
        return getFirstVariableOperand( ((Operator)operand).getOperand(0));
      }

      return null;
    }

    /**
     * A literal needs rebuilding when it is not a STRING and its type differs from the field's
     * type.
     */
    private boolean shouldUpdateDateLiteral(Literal operand, ObjectType fieldType) {
      return (operand.getObjectType() != ObjectType.STRING) && !operand.getObjectType().equals(fieldType);
    }

    /**
     * Acts only on TIMESTAMP or TIME fields. Every operand is visited: literals are replaced,
     * range start and end are each checked (and must be Literals), and nested operators are
     * handled recursively. The result is true when anything in this subtree was replaced.
     */
    private boolean updateLegacyDateLiterals(Operator operator, ObjectType fieldType, ExpressionEvaluator evaluator) {

      boolean updated = false;

      if (!fieldType.equals(ObjectType.TIMESTAMP) && !fieldType.equals(ObjectType.TIME)) {
        return updated;
      }

      //try to determine field type
      Expression varOperand = getFirstVariableOperand(operator.getOperand(0));
      // A nested operator whose first variable has a known type uses that type for its own
      // operands.
      if (varOperand != null && varOperand.getObjectType() != null) {
        fieldType = varOperand.getObjectType();
      }

      for (int i = 0; i < operator.getOperands().size(); i++)
      {
        Expression operand = operator.getOperand(i);
        // date literal comparison
        if (Expression.ExpressionType.LITERAL.equals(operand.getExpressionType())) {

          if (shouldUpdateDateLiteral((Literal) operand, fieldType)) {
            operator.setOperand(i,getCorrectedDateLiteralForFieldType(evaluator, operand, fieldType));
            updated = true;
          }

        // date range comparison
        } else if (Expression.ExpressionType.RANGE.equals(operand.getExpressionType())) {
          Range range = (Range) operand;

          if (shouldUpdateDateLiteral((Literal)range.getStart(), fieldType)) {
            range.setStart(getCorrectedDateLiteralForFieldType(evaluator, range.getStart(), fieldType));
            updated = true;
          }

          if (shouldUpdateDateLiteral((Literal) range.getEnd(), fieldType)) {
            range.setEnd(getCorrectedDateLiteralForFieldType(evaluator, range.getEnd(), fieldType));
            updated = true;
          }

        // nested operator: update its operands recursively
        } else if (operand instanceof Operator) {
          boolean areSomeOperandsUpdated = updateLegacyDateLiterals((Operator) operand, fieldType, evaluator);
          if (areSomeOperandsUpdated) {
            updated = true;
          }

        }
      }
      return updated;
    }

    /**
     * A null value keeps the literal as it is. A DateMidnight is turned into a Date, and any other
     * value must be a Date. The replacement holds the same milliseconds, wrapped as a Timestamp
     * for TIMESTAMP fields or a Time for TIME fields.
     */
    private Expression getCorrectedDateLiteralForFieldType(ExpressionEvaluator evaluator, Expression literal, ObjectType filedType) {

      Expression newLiteral = null;

      //recreate literal for the field type
      Object value = literal.getValue();
      if (value == null) {
        return literal;
      }

      Date dateValue = (value instanceof DateMidnight) ? ((DateMidnight)value).toDate() : (Date) value;
      if (ObjectType.TIMESTAMP.equals(filedType)) {
        newLiteral = evaluator.getLiteral(dateValue == null ? null : new Timestamp( dateValue.getTime()));
      } else if ( ObjectType.TIME.equals(filedType) ) {
        newLiteral = evaluator.getLiteral(dateValue == null ? null : new Time(dateValue.getTime()));
      }
      return newLiteral;
    }

    public String getComplexExpression() throws Exception
    {
      SubFilter complexFilter = this.getUnifiedState().getComplexFilter();
      return complexFilter != null ? complexFilter.getExpressionString() : NO_VALUE;
    }

    /**
     * Works on a reversed copy, so the last filter comes first and the caller's list is not
     * changed. Labels and criteria are escaped for JavaScript, and any failure is rethrown as a
     * RuntimeException.
     */
    public JSONArray getSimpleFiltersCriteriaJSON(List<DynamicFilterObject> filters) {

	List<DynamicFilterObject> reversedFilters = new ArrayList<DynamicFilterObject>(filters);
	Collections.reverse(reversedFilters);

	JSONArray criteria = new JSONArray();

	try {

	    for(DynamicFilterObject filterObject : reversedFilters) {
		JSONObject o = new JSONObject();
		o.put("filterLetter", filterObject.getFilterLetter());
		o.put("label", StringEscapeUtils.escapeJavaScript(filterObject.getLabel()));
		o.put("filterCriteria", StringEscapeUtils.escapeJavaScript(filterObject.getExpressionAsString()));

		criteria.put(o);
	    }

	    return criteria;

	} catch (Exception e) {
	    throw new RuntimeException("Exception in getSimpleFiltersCriteria: " + e);
	}
    }
   
    
    /**
     * A sub-filter is read-only when it is not editable or when it comes from a data chooser
     * without a prompt.
     */
    protected boolean isReadOnly(SubFilter subFilter){
	return (!subFilter.isEditable() || subFilter.getSource() == SubFilter.Source.DATA_CHOOSER_NO_PROMPT);
    }

    protected List<DynamicFilterObject> translateSubFilter(SubFilter subFilter,ExpressionEvaluator evaluator, AdhocState state) throws Exception{
	
	ExpressionJSONConverter converter = new ExpressionJSONConverter(evaluator, messageSource);

	if(!isReadOnly(subFilter)){
	    // The JSON form of an editable filter is built in GMT or in the JVM default zone,
	    // depending on the builder factory, and that same zone is later used to parse its date
	    // values.
	    TimeZone tz = expressionBuilderFactory.isFormatTimestampInGMT() ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault();
    	    JSONObject jsonObject = converter.createJSONObject(subFilter.getExpression(evaluator), tz);
    	    return getJSONForExpression(jsonObject, subFilter, tz);
	}else{
	    // A read-only filter becomes a single object named "complex" that holds the raw expression
	    // string and the display names of the variables it references.
	    DynamicFilterObject readOnlyFilterObject = new DynamicFilterObject();
	    readOnlyFilterObject.setId(subFilter.getId());
	    readOnlyFilterObject.setName("complex");
	    readOnlyFilterObject.setFilterLetter(subFilter.getLetter());
	    readOnlyFilterObject.setSource(subFilter.getSourceString());
	    readOnlyFilterObject.setExpressionAsString(subFilter.getExpressionString());
	    Set<String> fieldNames = ExpressionEvaluator.getVariableReferences(subFilter.getExpressionString());
	    readOnlyFilterObject.setVariableNames(getDisplayNamesForVariables(fieldNames, state));
	    List<DynamicFilterObject> listObject = new ArrayList<DynamicFilterObject>();
	    listObject.add(readOnlyFilterObject);
	    return listObject;
	}
    }



    /*
     * Converts json into its DynamicFilterObject equivalents suitable 
     * to be delivered to the template
     */
    private List<DynamicFilterObject> getJSONForExpression(final JSONObject json, final SubFilter subFilter, TimeZone inTimeZone) throws Exception {

        List<DynamicFilterObject> dynamicList = new ArrayList<DynamicFilterObject>();

        JSONArray operands = json.getJSONArray("operands");
        int size = operands.length();

        // A single operand gives one filter object from the top operator.
        if (size == 1) {
	    String operatorType = json.getString("type");
	    String operatorName = json.getString("name");
	    JSONObject lOperand = operands.getJSONObject(0);
	    dynamicList.add(createFilterObject(lOperand, getOperandsList(operatorName, operands), operatorType, operatorName, subFilter,
	    		new ArrayList<String>(), inTimeZone));
	} else {

	    JSONObject firstJSONObject = operands.getJSONObject(0);
	    // When the first operand is itself an operator, each child operator becomes its own filter
	    // object. If the top operator's name starts with "not", each child is negated: "equals"
	    // becomes "notequal" and any other name is prefixed, so "in" becomes "notin".
	    boolean hasKey = firstJSONObject.has("operands");

	    if (hasKey) {
		boolean negate = json.getString("name").startsWith("not");
		for (int count = 0; count < size; count++) {

		    JSONObject temp = operands.getJSONObject(count);
		    String operatorType = temp.getString("type");
		    String operatorName = temp.getString("name");
		    
		    if(negate){
			if(operatorName.equalsIgnoreCase("equals")){
			    operatorName = "notequal";
			}else{
			    operatorName = "not" + operatorName; 
			}
		    }
		    
		    JSONArray tempOperands = temp.getJSONArray("operands");
		    JSONObject lOperand = tempOperands.getJSONObject(0);

		    dynamicList.add(createFilterObject(lOperand, getOperandsList(operatorName, tempOperands), operatorType, operatorName,
		    		subFilter, new ArrayList<String>(), inTimeZone));
		}
	    } else {
		
		// Otherwise one filter object is built from the top operator, with operand 0 as the field.
		String operatorType = json.getString("type");
		String operatorName = json.getString("name");
		JSONObject lOperand = operands.getJSONObject(0);
		dynamicList.add(createFilterObject(lOperand, getOperandsList(operatorName, operands), operatorType, operatorName,
				subFilter, new ArrayList<String>(), inTimeZone));
	    }
	}
        return dynamicList;
    }

    
    /**
     * Returns the operands from index 1 on, because index 0 is the field; [field, 5, 10] gives [5,
     * 10].
     */
    List<JSONObject> getOperandsList(String operatorName, JSONArray operands) throws Exception{
	List<JSONObject> result = new ArrayList<JSONObject>();
	if( !operatorName.equalsIgnoreCase(ANY_VALUE_FUNC) || !operatorName.equalsIgnoreCase(ANY_VALUE_FUNC))
	    // Skipping index 0 as its the field operand 
	    for(int i= 1; i < operands.length(); i++){
		JSONObject rOperand = operands.getJSONObject(i);
		    if(rOperand != null)
			result.add(rOperand);
	    }

	return result; 
    }
    
    private DynamicFilterObject createFilterObject(JSONObject lOperand, List<JSONObject> rOperands, String operatorType, String operatorName, SubFilter subFilter, List<String> values, TimeZone inTimeZone) throws Exception{
	DynamicFilterObject filterObject = new DynamicFilterObject();
	boolean isRange = false;
	filterObject.setOperatorName(operatorName);
	filterObject.setOperatorType(operatorType);
	filterObject.setFilterLetter(subFilter.getLetter());
	// Surrounding brackets are removed from the field name, so "[Sales]" becomes "Sales".
	String fieldLabel = lOperand.getString("name");
	
	// Some strings may start with "[" and end with "]". This will remove those charecters. 
	if(fieldLabel.startsWith("[") && fieldLabel.endsWith("]")) 
	    fieldLabel = fieldLabel.substring(1, fieldLabel.length() - 1);
	String fieldType = lOperand.getString("type");
	String fieldDataType = lOperand.getString("dataType");


	AdhocState state = getState();
	// Looks up the field by exact name first, then by dotted suffix. When neither matches, the
	// label is the bare name.
	AdhocField field = state.findField(fieldLabel);

	if (field == null){
            field = getAdhocField(fieldLabel);
	}

	if(field != null)
	    filterObject.setLabel(field.getDisplay());
	else
	    filterObject.setLabel(fieldLabel);

	// If Operand size is zero then there is no lOperand/rOperands. Date fields by default have these operand sometimes,
	// for example isAnyValue eventhough they are not part of expression. Eventhough JS expects dataType should be Date/time/Timestamp in this case
	// It will not send any dataType. That is why else part checks if its Date/time/Timestamp fields a special handling has to be done. 
	if (rOperands.size() > 0) {
	    JSONObject rOperand = rOperands.get(0);
	    
	    // Changing the type of fieldDataType to rOperand DataType when possible for date/timestamp/time.
	    // This maybe needed in case fields like Currenttime, Currentdate, Currenttimestamp is used which 
	    // luckily has similar name for fieldDataType. this is imp since based on different type of fieldType handling for value is different in criteria.  
	    if(fieldDataType != null 
			    && (fieldDataType.equals("Date") || fieldDataType.equals("Time") || fieldDataType.equals("Timestamp"))){
		String rFieldDataType = rOperand.has("dataType") ? rOperand.getString("dataType") : null;
		if(rFieldDataType != null 
				&& (rFieldDataType.equals("Date") || rFieldDataType.equals("Time") || rFieldDataType.equals("Timestamp"))){
		    fieldDataType = rFieldDataType;
		}
	    }
	    
	    //runtime and DP operands  value has Locale info(Time zone and decimal formatting)  stripped off while saving or generating URL , so the date value
   	    //or decimal values received in s stiring value, in case of Timestamp value are in UTC timezone in case of decimal values they are 
   	    // In .(dot) form. Chances are its Locale has . as decimal operator. so conversion on only those locale where , maybe used as decimal point
	    String type = rOperand.getString("type");
	    // A list operand's value is a JSON array held in a string. With a comma decimal separator,
	    // numeric entries have their commas turned into dots, so "3,5" becomes "3.5"; other
	    // entries are kept as they are.
	    if(type.equalsIgnoreCase("list")){
	    JSONArray arrayOfValues = new JSONArray(rOperand.getString("value"));
	    for(int index = 0; index < arrayOfValues.length(); index++){
		JSONObject value = arrayOfValues.getJSONObject(index);
		if(getDecimalFormatSymbol().equalsIgnoreCase(",") && isNumericType(value))
		{
		    String temp = value.getString("value").replace(",", DECIMAL_SEPARATOR);
		    values.add(temp);
		   }
		else{
		    //for all other cases. Note that dateTimeWithTZDefineExp::getValue return localized format
		    values.add(value.getString("value"));
		}
	    }
	}
	else if (type.equalsIgnoreCase("range")){
	    // A not-prefixed operator becomes notbetweenDates or notBetween, and any other becomes
	    // betweenDates or between. Only Date and Timestamp count as dates here; Time ranges use
	    // between.
	    isRange = true;
	    boolean isDate = (fieldDataType != null && (fieldDataType.equals("Date") || fieldDataType.equals("Timestamp")));
	    if(operatorName.startsWith("not")){
		filterObject.setOperatorName(isDate ? "notbetweenDates" : "notBetween");
	    }else{
		filterObject.setOperatorName(isDate ? "betweenDates" : "between");
	    }
	    // This has to be localized in case of decimal, hence the check
	    String start; 
	    String end;
	    // Range bounds are shaped by data type. Decimal dots become the locale separator.
	    // Timestamp and Time bounds are parsed in the filter's zone and shown in the client's
	    // zone. Date bounds are reformatted to the calendar format, and any other type is kept
	    // raw.
	    if(fieldDataType.equals("Decimal")){
		start = geti18nDecimalForm(rOperand.getString("start"));
		end = geti18nDecimalForm(rOperand.getString("end"));
	    }
	    else if(fieldDataType.equals("Timestamp")){
	    	start = dateToTimeZone(rOperand.getString("start"),inTimeZone, getClientTimeZone());
	    	end = dateToTimeZone(rOperand.getString("end"), inTimeZone, getClientTimeZone());
	    }
	    else if(fieldDataType.equals("Time")){
	    	start = timeToTimeZone(rOperand.getString("start"),inTimeZone, getClientTimeZone());
	    	end = timeToTimeZone(rOperand.getString("end"), inTimeZone, getClientTimeZone());
	    }
	    else if(fieldDataType.equals("Date")){
	    	start = formatDate(rOperand.getString("start"));
	    	end = formatDate(rOperand.getString("end"));
	    }
	    else{
	    	start = rOperand.getString("start");
		end = rOperand.getString("end");
	    }
	    values.add(start);
	    values.add(end);
	}else if(type.equalsIgnoreCase("variable")){
	    // When comparing two fields, no values are added; the label becomes "First & Second",
	    // using display names where the fields are found.
	    String secondVariable = rOperand.getString("name");
	    AdhocField secondField = state.findField(secondVariable);

	    if (secondField == null){
		secondField = getAdhocField(secondVariable);
	    }
	    StringBuilder builder = new StringBuilder();
	    builder.append(filterObject.getLabel());
	    builder.append(" & ");
	    builder.append(secondField != null ? secondField.getDisplay() : secondVariable);
	    filterObject.setLabel(builder.toString());
	}else{
	    // A single value is formatted by data type in the same way as range bounds, and a second
	    // right operand adds a second value formatted the same way.
	    if(fieldDataType.equals("Timestamp")){
		values.add(dateToTimeZone(rOperand.getString("value"), inTimeZone, getClientTimeZone()));
	    }else if(fieldDataType.equals("Time")){
		values.add(timeToTimeZone(rOperand.getString("value"), inTimeZone, getClientTimeZone()));
	    } else if(fieldDataType.equals("Date")){
		values.add(formatDate(rOperand.getString("value")));
	    }else{
		values.add(rOperand.getString("value"));
	    }
	    if (rOperands.size() > 1 && rOperands.get(1) != null){
		if(fieldDataType.equals("Timestamp")){
		    values.add(dateToTimeZone(rOperands.get(1).getString("value"), inTimeZone, getClientTimeZone()));
		}else if(fieldDataType.equals("Time")){
		    values.add(timeToTimeZone(rOperands.get(1).getString("value"), inTimeZone, getClientTimeZone()));
		}
		 else if(fieldDataType.equals("Date")){
			    values.add(formatDate(rOperands.get(1).getString("value")));
			}
		    else{
			values.add(rOperands.get(1).getString("value"));		
		    }
	    }
	}
	// Sometimes type of the target field maybe variable. This handles that.
	filterObject.setFilterType(type);
	}
	else if(operatorName.equals(ANY_VALUE_FUNC) && fieldDataType != null && (fieldDataType.equals("Date") || fieldDataType.equals("Time") 
			|| fieldDataType.equals("Timestamp"))){
	    isRange = true;
	}
	
	if(isRange){
	    // For any-value ranges with a resolved field, the values are replaced by the field's
	    // lowest and highest values from the strategy.
	    if(operatorName.equals(ANY_VALUE_FUNC) && field != null){
		values = getMaxMinValues(field.getName());
	    }
	}
	
	filterObject.setName(fieldLabel);
	filterObject.setFilterLabelType(fieldType);
	filterObject.setValue(values);
	filterObject.setId(subFilter.getId());
	filterObject.setEditable(subFilter.isEditable());
	filterObject.setFilterDataType(fieldDataType);
	filterObject.setExpressionAsString(subFilter.getExpressionString());
	
	return filterObject;
    }
    
    // Finds the first field whose fully qualified name ends with the given short name.
    protected AdhocField getAdhocField(String fieldLabel){
	AdhocField field = null;

	for (AdhocField f: state.getFieldList()) {
	    String longName = f.getName();
	    if (longName.endsWith("."+fieldLabel)) {
		field = f;
		break;
	    }
	}
	return field;
    }

    protected String getDecimalFormatSymbol(){
	 // Uses the request locale from LocaleContextHolder, not the engine's locale field.
	 Locale locale = LocaleContextHolder.getLocale();
	 DecimalFormatSymbols dfss = new DecimalFormatSymbols(locale);
	 return Character.toString(dfss.getDecimalSeparator());
     }

    /**
     * Checks the entry's "type" by substring, so "Integer" matches through "Int". A missing key is
     * logged and counts as non-numeric.
     */
    protected boolean isNumericType(JSONObject value) {
	try {
	    String dataType = value.getString("type");
	    return (dataType.contains("Decimal") || dataType.contains("Int") || dataType.contains("Long"));
	} catch (JSONException e) {
	    log.error("(isNumericType). Could find dataType while creating createFilterObject. Assuming non-numeric..", e);
	    return false;
	}
    }
   
    /**
     * The strategy returns the lowest value, then the highest. A null value is skipped, so the
     * list can hold 0, 1 or 2 entries, each formatted for the client's time zone.
     */
    public List<String> getMaxMinValues(String fieldName) throws Exception{
	List<String> maxMinValues = new ArrayList<String>(2);
	
	List<Object> values = strategy.getSummaries(fieldName, AggregateCreator.Function.Lowest, AggregateCreator.Function.Highest);


	Object min = values.get(0);
	Object max = values.get(1);

	if(min != null)
	    maxMinValues.add(AdhocFilterUtils.formatFieldValue(min, this, clientTimeZone).getKey());
	if(max != null)
	    maxMinValues.add(AdhocFilterUtils.formatFieldValue(max, this, clientTimeZone).getKey());
	    
	return maxMinValues;

      }
    
  
   /**
    * Parses with the timestamp literal format in the source zone and prints with the calendar
    * date-time format in the target zone. Text that does not parse is returned unchanged.
    */
   protected String dateToTimeZone(String value, TimeZone inTimeZone, TimeZone tz ){
        DateFormat formatter = TimestampLiteral.getFormat(inTimeZone);
        try {
          Date date = formatter.parse(value);
          return dateToTimeZone(date, tz);
        } catch (ParseException e) {
          return value;
        }
   }
   
   /**
    * Same as dateToTimeZone, but uses the time literal format and the calendar time format.
    */
   protected String timeToTimeZone(String value, TimeZone inTimeZone, TimeZone tz ){
       DateFormat formatter = TimeLiteral.getFormat(inTimeZone);
       try {
         Date date = formatter.parse(value);
         return timeToTimeZone(date, tz );
       } catch (ParseException e) {
         return value;
       }
  }
   
   /**
    * Reformats a date literal into the calendar date format without any zone change. Text that
    * does not parse is returned unchanged.
    */
   protected String formatDate(String value)
   {
       DateFormat formatter = DateLiteral.getFormat();
       try {
         Date date = formatter.parse(value);
         return formatDate(date);
       } catch (ParseException e) {
         return value;
       }
   }

    public String formatDate(Date date) {
        // A new formatter is created on each call, so no formatter is shared across threads.
        DateFormat clientFormatter = JasperServerUtil.createCalendarDateFormat(messageSource);
         return clientFormatter.format(date);
    }

    public String dateToTimeZone(Date value, TimeZone tz )
    {
           DateFormat clientFormatter = JasperServerUtil.createCalendarDateTimeFormat(messageSource);
           // Only the output zone is set here; the Date itself is an absolute instant.
           clientFormatter.setTimeZone(tz);
            return clientFormatter.format(value);
    }
    
    public String timeToTimeZone(Date value, TimeZone tz  ){
           DateFormat clientFormatter = JasperServerUtil.createCalendarTimeFormat(messageSource);
           clientFormatter.setTimeZone(tz);
            return clientFormatter.format(value);
    }

    
    public String geti18nDecimalForm(String value) {

	Locale locale = LocaleContextHolder.getLocale();
	DecimalFormatSymbols dfss = new DecimalFormatSymbols(locale);
	String decimalSeperator = Character.toString(dfss.getDecimalSeparator());
	// Replaces every dot with the request locale's decimal separator, so "1234.5" becomes "1234,5"
	// in a German locale.
	return value.replace(".", decimalSeperator);

    }

    public String geti18nDecimalForm(Number number) {
	Locale locale = LocaleContextHolder.getLocale();
	// Formats with the locale's number format and then removes grouping separators. In US English,
	// 12345.6 becomes "12,345.6" and then "12345.6"; the default format keeps at most three
	// fraction digits.
	DecimalFormat formatter = (DecimalFormat) NumberFormat
			.getNumberInstance(locale);
	String groupingSeparator = Character.toString(formatter
			.getDecimalFormatSymbols().getGroupingSeparator());
	String formatted = formatter.format(number);

	return formatted.replaceAll("[" + groupingSeparator + "]", "");
    }

    /**
     * Each name is mapped to its field's display name, or kept as it is when no field matches; the
     * set collapses duplicates.
     */
    protected Set<String> getDisplayNamesForVariables(Set<String> variables, AdhocState state) {

	Set<String> displayNames = new HashSet<String>();

	for (String name : variables) {

	    AdhocField field = state.findField(name);
	    if (field == null) {
		displayNames.add(name);
	    } else {
		displayNames.add(field.getDisplay());
	    }

	}

	return displayNames;

    }


    public InputControlsLogicService getInputControlsLogicService() {
	return inputControlsLogicService;
    }

    public void setInputControlsLogicService(
		    InputControlsLogicService inputControlsLogicService) {
	this.inputControlsLogicService = inputControlsLogicService;
    }

    public void setExpressionBuilderFactory(
                    ExpressionBuilderFactory expressionBuilderFactory) {
	this.expressionBuilderFactory = expressionBuilderFactory;
    }

    public void setMessageSource(MessageSource messageSource) {
	this.messageSource = messageSource;
    }

    public ConfigurationObject getSlConfig() {
	return slConfig;
    }

    public void setSlConfig(ConfigurationObject slConfig) {
	this.slConfig = slConfig;
    }

   
    
    public long getDatasetSize(){
	return datasetSize;
    }
    
    
    /**
     * Keyed by field name in field-list order. Each entry lists the aggregate functions the
     * validator allows for the field's expression, keeping WeightedAverage and Custom only when
     * that is the field's own aggregate function.
     */
    protected Map<String, List<String>> generateAvailableSummaryFunctions(AdhocMetadata metadata) {
	LinkedHashMap<String, List<String>> summarizedColumns = new LinkedHashMap<String, List<String>>();
        for (AdhocField f : metadata.getFieldList()) {

          Expression fieldExpr = metadata.getFieldExpression(f, true);
          ExpressionEvaluator eval = metadata.getFieldExpressionEvaluator();
          List<String> summaries = new ArrayList<String>(eval.getExpressionValidator().getValidAggregateFunctions(fieldExpr));

          if (!"WeightedAverage".equals(f.getAggregateFunction())) {
            summaries.remove("WeightedAverage");
          }

          if (!"Custom".equals(f.getAggregateFunction())) {
            summaries.remove("Custom");
          }

          summarizedColumns.put(f.getName(), summaries);
        }
        return summarizedColumns;
    }

}
