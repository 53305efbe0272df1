/*
 * Builds the data side of an interactive ad hoc layout: it fills a DataLayoutViewModel from the
 * unified state, turns that state into a Query, validates and compiles it, and yields the
 * WorkingDataSet the view renders. Filter display runs from each SubFilter through
 * ExpressionJSONConverter into JSON, then through getJSONForExpression and createFilterObject into
 * DynamicFilterObject lists whose values are formatted with the client's date, time and decimal
 * conventions. The strategy field is shared state: setStrategy, the strategy overload of
 * getExistingFilters or recompileQuery must run before methods that read it, such as
 * getExistingFilters(boolean, state) and getMaxMinValues. The compiled query from the last compile
 * is kept in an atomic reference for reuse. The row window (start, end, current, max) moves
 * between engines through updateRowState, and the end row is mirrored into the state.
 */
package com.brirenex.ji.adhoc.presenter;

import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.QueryKey;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionJSONConverter;
import com.brirenex.commons.dataset.expr.TimeLiteral;
import com.brirenex.commons.dataset.expr.TimestampLiteral;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.ExpressionBuilderFactory;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.ji.tree.BaseTreeDataProvider;
import com.brirenex.jasperserver.api.JSMissingDataSourceFieldsException;
import com.brirenex.jasperserver.api.common.domain.ValidationError;
import com.brirenex.jasperserver.api.common.timezone.ClientTimezoneFormattingRulesResolver;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets;
import com.brirenex.jasperserver.core.util.StringUtil;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.AdhocUnifiedStateToQueryAdapter;
import com.brirenex.ji.adhoc.action.filters.AdhocFilterUtils;
import com.brirenex.ji.adhoc.action.tree.AvailableFieldsTreeDataProvider;
import com.brirenex.ji.adhoc.action.tree.OLAPDimensionTreeDataProvider;
import com.brirenex.ji.adhoc.history.UndoStackItem;
import com.brirenex.ji.adhoc.metadata.AdhocAbstractMetadata;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.query.QueryValidatorFactory;
import com.brirenex.ji.adhoc.strategy.AbstractCompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.CrosstabViewModel;
import com.brirenex.ji.adhoc.view.DataLayoutViewModel;
import com.brirenex.ji.adhoc.DynamicFilterObject;
import com.brirenex.ji.adhoc.ViewModel;
import com.brirenex.ji.adhoc.ViewModelField;
import com.brirenex.ji.adhoc_engine.migration.converter.StateAdapterFactory;
import com.brirenex.ji.security.SecurityHelper;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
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
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Resource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public abstract class InteractiveDataLayoutEngine extends InteractiveEngine {

    /**
     * Created per instance from the runtime class, so each subclass logs under its own class name.
     */
    protected final Log log = LogFactory.getLog(getClass());

    protected static final int MIN_FIRST_FETCH_SIZE = 40;

    /**
     * Appended by getDetailedViewType when the engine is in design view.
     */
    protected static final String DESIGNER_SUFFIX = "_designer";
    /**
     * Appended by getDetailedViewType after the designer suffix when the engine renders inside a
     * dashboard.
     */
    protected static final String FOR_DASHBOARD_SUFFIX = "_forDashboard";
    protected static final String EMPTY_SET = "EMPTY_SET";
    /**
     * Returned by getComplexExpression when the state has no complex filter.
     */
    protected static final String NO_VALUE = "";
    /**
     * The decimal point used in canonical decimal strings; geti18nDecimalForm trims trailing zeros
     * only when this character is present and then swaps it for the locale's separator.
     */
    private static final String DECIMAL_SEPARATOR = ".";

    //-----------------------------------------------------------------------------------------------------------------
    //  Attributes
    //-----------------------------------------------------------------------------------------------------------------
    private boolean newDomainView = false;
    /**
     * Starts true; it selects the design-mode state adapter, lets initWorkingDataSet recompute
     * hitMaxRows for sampled data, and when false makes commonViewModelInit force the data size to
     * "full".
     */
    private boolean isDesignView = true;
    private boolean isForDashboard = false;
    private boolean isEmbeddedDesigner = false;
    private boolean calcFieldUpdated = false;
    private String reportPage;

    /**
     * Row window of fetched data; updateEndDataRow derives an inclusive end from startDataRow, and
     * setEndDataRow also writes the end row into the state.
     */
    private int startDataRow = 0;
    private int endDataRow = 0;
    private int currentRow;
    /**
     * Defaults to Integer.MAX_VALUE, so there is no row cap until a caller sets one;
     * commonViewModelInit passes it to the view model.
     */
    private int maxDataRows = Integer.MAX_VALUE;

    /**
     * Operator name which, for Date, Time or Timestamp fields with no right operands, makes
     * createFilterObject replace the filter values with the field's min and max.
     */
    protected static final String ANY_VALUE_FUNC = "isAnyValue";

    /**
     * Passed to the view model as the filter-reset flag in commonViewModelInit.
     */
    private boolean isFilterRestRequired = false;

    private InputControlsLogicService inputControlsLogicService;

    @Resource(name = "expressionBuilderFactory")
    private ExpressionBuilderFactory expressionBuilderFactory;

    @Resource(name = "messageSource")
    protected MessageSource messageSource;

    @Resource(name = "slConfig")
    private ConfigurationObject slConfig;

    @Resource(name = "stateAdapterFactory")
    private StateAdapterFactory stateAdapterFactory;

    @Resource
    protected ClientTimezoneFormattingRulesResolver clientTimezoneFormattingRulesResolver;

    @Resource
    protected TimeZoneTransformer timeZoneTransformer;

    @Resource( name = "queryValidatorFactory" )
    private QueryValidatorFactory queryValidatorFactory;


    //-----------------------------------------------------------------------------------------------------------------
    //  Transients
    //-----------------------------------------------------------------------------------------------------------------
    private transient AdhocDataStrategy strategy;
    /**
     * Holds the query compiled by initWorkingDataSet or recompileQuery; it starts empty and is
     * transient, so it is not serialized with the engine.
     */
    private transient AtomicReference<CompiledQuery> compiledQuery = new AtomicReference<>(null); // store compiled query to reuse later

    //*****************************************************************************************************************
    //  Instance Methods
    //*****************************************************************************************************************

    @Override
    protected void commonViewModelInit(boolean oldModelExists) throws Exception {
        // Rebuilds the available-field list on every call, but copies topic name and launch type
        // only for a fresh model so an existing model keeps its own values; the superclass
        // initialization runs last, after all these view-model values are set.
        AdhocUnifiedState state = (AdhocUnifiedState) getState();
        DataLayoutViewModel dataLayoutViewModel = (DataLayoutViewModel) getViewModel();

        //Initialize the fields for clean start
        populateViewModelAvailableFields(dataLayoutViewModel);

        //Get state defaults here if new state
        if (!oldModelExists) {
            dataLayoutViewModel.setTopicName(state.getTopicName());
            dataLayoutViewModel.setLaunchType(state.getLaunchType());
        }
        dataLayoutViewModel.setTitle(state.getTitle());
        dataLayoutViewModel.setIsWritable(state.isWritable());
        dataLayoutViewModel.setCanPivot(state.getCanPivot());
        // Sample data can be shown unless the state's max rows is "0" or "-1"; for example "200"
        // gives true and "-1" gives false.
        dataLayoutViewModel.setCanShowSampleData(
                !getState().getMaxRows().equals("0") &&
                        !getState().getMaxRows().equals("-1"));
        dataLayoutViewModel.setIsDesignView(getIsDesignView());
        dataLayoutViewModel.setForDashboard(isForDashboard());
        dataLayoutViewModel.setEmbeddedDesigner(isEmbeddedDesigner());
        dataLayoutViewModel.setNewDomainView(isNewDomainView());
        // A display (non-design) view always asks for the full data set; only the designer honours
        // the state's chosen data size.
        if (!dataLayoutViewModel.getIsDesignView()) {
            dataLayoutViewModel.setDataSize("full");
        } else {
            dataLayoutViewModel.setDataSize(getState().getDataSize());
        }

        // Names of unresolved dependent references, ids of their unresolved sources and names of
        // unresolved metadata references are handed to the view model so the client can show what
        // the layout depends on but cannot find.
        dataLayoutViewModel.setUnresolvedReferences(Collections2.transform(RefSets.filterUnresolved(
                getState().getDependentReferences()), RefSets.TO_NAME));
        dataLayoutViewModel.setUnresolvedSources(SrcSets.transformToId(SrcSets.filterUnresolved(RefSets.collectSources(
                getState().getDependentReferences()))));
        dataLayoutViewModel.setUnresolvedMetadataReferences(Collections2.transform(RefSets.filterUnresolved(
                getState().getFieldManager().getDependentReferences()), RefSets.TO_NAME));

        dataLayoutViewModel.setFiltersDraft(state.isFiltersDraft());

        // Filters are read in draft form here, and this goes through the strategy field, so a
        // strategy must already be set.
        List<DynamicFilterObject> existingFilters = getExistingFilters(true, state);
        dataLayoutViewModel.setExistingFilters(existingFilters);
        dataLayoutViewModel.setComplexExpression(this.getComplexExpression());
        dataLayoutViewModel.setComplexFilterPodShown(getUnifiedState().isComplexFilterPodShown());
        dataLayoutViewModel.setComplexFilterPodMinimized(getUnifiedState().isComplexFilterPodMinimized());
        dataLayoutViewModel.setFilterResetRequired(isFilterRestRequired());

        dataLayoutViewModel.setUndoModeNames(state.getUndoModes());
        dataLayoutViewModel.setRedoModeNames(state.getRedoModes());

        //Crosstab specific attributes should only get set for crosstab
        if (isForCrosstab()) {
            ((CrosstabViewModel) dataLayoutViewModel).setSafeMemberCount(Integer.parseInt(state.getProperty("maxSafeGroupMembers")));
        }

        //Check if query viewing is enabled
        dataLayoutViewModel.setCanViewQuery(getAdhocEngine().getSlConfig().getCanViewQuery());

        // Input-control values are passed in their formatted form, together with whether they
        // should be saved as defaults.
        dataLayoutViewModel.setAdhocParameters(state.getFormattedInputControlValues());
        dataLayoutViewModel.setSaveParametersAsDefault(state.isSaveParamsAsDefault());
        dataLayoutViewModel.setMaxDataRowsCount(getMaxDataRows());
        // The next undo item is only peeked, not popped, to read the mode it would restore and its
        // action id; with nothing to undo both stay null.
        boolean canUndo = state.getUndoManager().canUndo();
        dataLayoutViewModel.setCanUndo(canUndo);
        String modeOnUndo = null;
        String undoActionId = null;
        String redoActionId = null;
        if(canUndo){
            UndoStackItem item = state.getUndoManager().peekNextUndo();
            modeOnUndo = ((AdhocUnifiedState)item.getState()).getMode();
            undoActionId = item.getActionId();

        }
        dataLayoutViewModel.setModeOnUndo(modeOnUndo);
        dataLayoutViewModel.setNextUndoId(undoActionId);

        // Mirrors the undo block: peeks the next redo item for its mode and action id, leaving
        // both null when redo is not possible.
        boolean canRedo = state.getUndoManager().canRedo();
        dataLayoutViewModel.setCanRedo(canRedo);
        String modeOnRedo = null;
        if(canRedo){
            UndoStackItem item = state.getUndoManager().peekNextRedo();
            modeOnRedo = ((AdhocUnifiedState)item.getState()).getMode();
            redoActionId = item.getActionId();

        }
        dataLayoutViewModel.setModeOnRedo(modeOnRedo);
        dataLayoutViewModel.setNextRedoId(redoActionId);

        //Update date formats for calendars
        dataLayoutViewModel.setDateFormat(getCalendarFormatProvider().getDatePattern());
        // Formats come from the calendar format provider, while the calendar and validation
        // patterns come from slConfig and messageSource keyed by the engine's locale.
        dataLayoutViewModel.setDateTimeFormat(getCalendarFormatProvider().getDatetimePattern());
        dataLayoutViewModel.setTimeFormat(getCalendarFormatProvider().getTimePattern());
        dataLayoutViewModel.setCalendarDateFormat(slConfig.getCalendarDateFormat(locale));
        dataLayoutViewModel.setCalendarDateTimeFormat(slConfig.getCalendarDateTimeFormat(locale));
        dataLayoutViewModel.setCalendarTimeFormat(slConfig.getCalendarTimeFormat(locale));
        dataLayoutViewModel.setValidationDatePattern(messageSource.getMessage("validation.date.pattern", null, locale));
        dataLayoutViewModel.setValidationDateTimePattern(messageSource.getMessage("validation.datetime.pattern", null, locale));
        dataLayoutViewModel.setValidationTimePattern(messageSource.getMessage("validation.time.pattern", null, locale));

        // Properties for the current mode, with defaults filled in, are handed whole to the view
        // model.
        Map props = state.getPropertyMapWithDefaults(state.getMode());
        dataLayoutViewModel.setPropertyMap(props);

        // The field manager must be an AdhocAbstractMetadata, otherwise this cast throws
        // ClassCastException; the summary maps are keyed by field name.
        AdhocAbstractMetadata metadata = (AdhocAbstractMetadata) state.getFieldManager();
        dataLayoutViewModel.setFieldAvailableSummaries(generateAvailableSummaryFunctions(metadata));
        dataLayoutViewModel.setFieldAvailableTimeSummaries(generateAvailableTimeSummaryFunctions(metadata));
        // True only when the metadata's data source service is a SemanticLayerDataSourceService.
        dataLayoutViewModel.setDomainDatasource(metadata.getDataSourceService() instanceof SemanticLayerDataSourceService);
        dataLayoutViewModel.setUseDomainLabelsInitially(state.isUseDomainLabelsInitially());
        dataLayoutViewModel.setUseDomainLabels(metadata.isUseDataSourcePresentation());
        dataLayoutViewModel.setHasModifiedLabels(metadata.hasModifiedLabels());

        super.commonViewModelInit(oldModelExists);
    }

    @Override
    abstract public String getViewType(boolean isResponseComplete);

    public String getDetailedViewType(String baseName) {
        // For example a base name "table" in design view and inside a dashboard gives
        // "table_designer_forDashboard"; outside both modes it stays "table".
        return baseName + (getIsDesignView() ? DESIGNER_SUFFIX : "") + (isForDashboard() ? FOR_DASHBOARD_SUFFIX : "");
    }

    public void populateViewModelAvailableFields()
    {
        // Convenience variant that fills the engine's current view model, which must be a
        // DataLayoutViewModel.
        populateViewModelAvailableFields((DataLayoutViewModel) getViewModel());
    }


    protected void populateViewModelAvailableFields(DataLayoutViewModel viewModel)
    {
        // One ViewModelField is made per state field, in the state's list order, with single
        // quotes escaped in name, categorizer type, kind and display name.
        List<ViewModelField> fields = new ArrayList<ViewModelField>();
        AdhocState state = getState();
        AdhocMetadata manager = getState().getFieldManager();

        Multimap<String, String> fieldNamesUsed = manager.getFieldNamesUsed();
        Iterator<AdhocField> iter = state.getFieldList().iterator();
        while (iter.hasNext()) {
            AdhocField stateField = iter.next();

            ViewModelField thisField = new ViewModelField();
            thisField.setName(StringUtil.escapeSingleQuotes(stateField.getName()));
            thisField.setType(StringUtil.escapeSingleQuotes(CategorizerFactory.getCategorizerType(stateField.getType())));
            thisField.setKind(StringUtil.escapeSingleQuotes(stateField.getKind().name()));
            thisField.setDefaultDisplayName(StringUtil.escapeSingleQuotes(stateField.getDisplay()));
            thisField.setCustomField(stateField.isCalculated());
            thisField.setAggregateField(stateField.isAggregate());
            // A field counts as used when its name appears as any value in the used-names
            // multimap, whatever key it is stored under.
            thisField.setUsed(fieldNamesUsed.containsValue(stateField.getName()));

            fields.add(thisField);
        }
        viewModel.setAvailableFields(fields);
    }

    public boolean isNewDomainView() {
        return newDomainView;
    }

    public void setNewDomainView(boolean newDomainView) {
        this.newDomainView = newDomainView;
    }

    public boolean getIsDesignView() {
        return isDesignView;
    }

    public void setIsDesignView(boolean isDesignView) {
        this.isDesignView = isDesignView;
    }

    @Override
    public boolean isForDashboard()
    {
        return isForDashboard;
    }

    public void setForDashboard(boolean viewAsDashboardFrame)
    {
        this.isForDashboard = viewAsDashboardFrame;
    }

    public boolean isEmbeddedDesigner() {
        return isEmbeddedDesigner;
    }

    public void setEmbeddedDesigner(boolean isEmbeddedDesigner) {
        this.isEmbeddedDesigner = isEmbeddedDesigner;
    }

    public boolean isFilterRestRequired() {
        return this.isFilterRestRequired;
    }

    public void setFilterRestRequired(boolean filterRestRequired) {
        this.isFilterRestRequired = filterRestRequired;
    }

    protected void setNoDataMessage(boolean hasNoData) throws Exception {
        // Does nothing unless the current view model is a DataLayoutViewModel.
        if (getViewModel() instanceof DataLayoutViewModel) {
            DataLayoutViewModel viewModel = (DataLayoutViewModel) getViewModel();
            viewModel.setHasNoData(hasNoData);

            // The info message is only set when there is no data; its key depends on the
            // parameter-defaults state: 1 picks ALL_DEFAULTS, 0 picks NO_PARAMS and any other
            // value picks MISSING_DEFAULTS.
            if (hasNoData) {
                String msg;
                if (state.getParamDefaultsState() == 1) {
                    msg = "ADH_167B_NO_DATA_RETURNED_DETAILS_ALL_DEFAULTS";
                } else if (state.getParamDefaultsState() == 0) {
                    msg = "ADH_167C_NO_DATA_RETURNED_DETAILS_NO_PARAMS";
                } else {
                    msg = "ADH_167A_NO_DATA_RETURNED_DETAILS_MISSING_DEFAULTS";
                }
                viewModel.setInfoMessage("noDataMessage", msg);
            }
        }
    }

    /**
     * Initialize the WorkingDataSet from the Adhoc State
     *
     * @throws Exception
     */
    public WorkingDataSet initWorkingDataSet(boolean isRuntime) throws Exception {

        // Returns null when validation fails because referenced fields are gone or when compiling
        // reports missing fields or an invalid query; in both cases the state is marked invalid.
        AdhocUnifiedState adhocUnifiedState = getUnifiedState();

        AdhocDataStrategy dataStrategy = getStrategy();
        // Captured before compiling so the tree-node cache eviction below uses the flag as it
        // stood when this call began.
        boolean cleanStart = adhocUnifiedState.isCleanStart();
        // switch to "snapshot mode" if the state has it enabled
        dataStrategy.setSnapshotEnabled(adhocUnifiedState.isSnapshotEnabled());
        // The adapter is chosen by design view; the strategy's extra report parameters are then
        // added to the query.
        Query queryInput = createStateAdapter(adhocUnifiedState, dataStrategy).toAdhocQuery(isRuntime);
        queryInput.addParameters(getStrategy().getAdhocData().getExtraReportParameters());

        try {
            // Success marks the state valid; a QueryValidationException marks it invalid and is
            // then examined below.
            queryValidatorFactory.getValidator(queryInput).validate(queryInput, getStrategy().getAdhocData());
            state.setQueryValid(true);
        } catch (QueryValidationException qve) {
            log.debug(qve.getMessage(), qve);
            state.setQueryValid(false);

            // fields have been removed or invalid
            boolean hasUndeclaredVariable = false;
            // Only the first ValidationError decides the outcome, because that iteration either
            // returns or rethrows; other error objects are skipped, and if none is a
            // ValidationError execution goes on to compile with the state still marked invalid.
            for (Object error : qve.getErrors().getErrors()) {
                if (error instanceof ValidationError) {
                    String errorCode = ((ValidationError) error).getErrorCode();
                    if (errorCode.equals("expression.has.undeclared.variable")
                            || errorCode.equals("multi.axis.query.has.bad.field")) {
                        hasUndeclaredVariable = true;
                    }
                    // Null is returned only when the code is an undeclared variable or bad
                    // multi-axis field and the state really has unresolved dependent references;
                    // any other validation error is rethrown to the caller.
                    if (hasUndeclaredVariable && RefSets.hasUnresolved(getState().getDependentReferences())) {
                        //fields or calculatedFields have been deleted
                        return null;
                    } else {
                        throw qve;
                    }
                }
            }
        }

        WorkingDataSet wds;
        CompiledQuery cq = null;
        try {
            // Runtime requests on relational data use the runtime data set; OLAP data or
            // design-time requests use the working data set.
            cq = dataStrategy.compile(queryInput);
            if (isRuntime && !dataStrategy.isOLAP()) {
                wds = (WorkingDataSet) cq.getRuntimeDataSet();
            } else {
                wds = cq.getWorkingDataSet();
            }
        } catch (JSMissingDataSourceFieldsException | QueryValidationException jsMissingDataSourceFieldsException) {
            log.debug(jsMissingDataSourceFieldsException.getMessage(), jsMissingDataSourceFieldsException);
            state.setQueryValid(false);
            return null;
        }

        DataLayoutViewModel viewModel = (DataLayoutViewModel) getViewModel();

        // Starts from the compiled query's own max-rows flag.
        boolean hitMaxRows = cq == null ? true : ((AbstractCompiledQuery) cq).hitMaxRows();

        // For sampled, non-OLAP data in the designer the flag is recomputed: with max rows 100 and
        // REPORT_MAX_COUNT 101, 100 >= 100 gives true; the native query string is exposed here
        // regardless of role.
        if (isDesignView && !adhocUnifiedState.usingFullDataSet() && !dataStrategy.isOLAP()) {
            Integer interactiveModeMaxRowsCount = adhocUnifiedState.getMaxRowsValue();
            Integer maxQueryRowsCount = (cq == null ? Integer.MAX_VALUE :
                    (Integer) cq.getReportParameters().get("REPORT_MAX_COUNT"));

            hitMaxRows = (interactiveModeMaxRowsCount >= maxQueryRowsCount - 1);

            viewModel.setQuery((cq == null) ? "" : cq.getQueryNativeString());
        }

        viewModel.setHitMaxRows(hitMaxRows);

        // Outside that case the native query is shown only when query viewing is enabled and the
        // user holds the administrator or superuser role.
        if (viewModel.getCanViewQuery() &&
                (SecurityHelper.getInstance().hasAnyRole(Arrays.asList(
                        "ROLE_ADMINISTRATOR",
                        "ROLE_SUPERUSER")) )) {
            viewModel.setQuery((cq == null) ? "" : cq.getQueryNativeString());
        }

        if (wds != null) {
            viewModel.setFullRowsCount(wds.getFullRowCount());
            // With no groups and no measures the layout always reports no data.
            if (adhocUnifiedState.getGroups().isEmpty() && adhocUnifiedState.getMeasures().isEmpty()) {
                setNoDataMessage(true);
            } else {
                // Otherwise there is no data when the fetch was not interrupted and the full count
                // is zero, or when a filter is applied and the row count is zero; && binds tighter
                // than ||, so an interrupted fetch with no filter never reports no data.
                setNoDataMessage(!strategy.wasInterrupted() && wds.getFullRowCount() == 0
                        || wds.getFilter() != null && wds.getRowCount() == 0);
            }

        }

        if (cq != null) {
            // Stored for later reuse through getCompiledQuery.
            setCompiledQuery(cq);
        }

        // TreeNodeCache
        QueryKey q = new QueryKey(queryInput.getKey());

        // A clean start evicts the cached tree node and aggregate columns for this query key, so
        // the lookup below then finds nothing for it.
        if(cleanStart){
            getAdhocEngine().getTreeNodeCacheStore().removeTreeNode(q);
            getAdhocEngine().getAggregateColumnCacheStore().removeColumns(q);
        }

        // Only queries with a date/time aggregate reuse a cached TreeNode; when one is found it
        // becomes the data set's tree node.
        if (queryInput.containsDateTimeAggregate()) {
            //check cache for saved TreeNode for given query
            TreeNode cachedNode = getAdhocEngine().getTreeNodeCacheStore().getTreeNode(q);
            if (!cleanStart && cachedNode == null){
                log.debug("Treenodes not found for q = " + q.getQueryString());
            }

            if (cachedNode != null){
                //set cachedNode to wds root
                wds.setTreeNode(cachedNode);
            }

        }

        return wds;
    }

    public int getStartDataRow() {
        return startDataRow;
    }

    public void setStartDataRow(int startDataRow) {
        this.startDataRow = startDataRow;
    }

    public int getEndDataRow() {
        return endDataRow;
    }

    public void setEndDataRow(int endDataRow) {

        this.endDataRow = endDataRow;
        // The state gets the same end row, so both stay in step.
        state.setEndDataRow(endDataRow);
    }

    public void updateEndDataRow(int rowsToFetch) {
        // The end row is inclusive: start 0 with 40 rows to fetch gives end 39, start 40 gives end
        // 79.
        setEndDataRow(startDataRow + rowsToFetch - 1);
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

    public void updateRowState(InteractiveDataLayoutEngine engine) {
        // Copies the whole row window from another engine; the end row goes through setEndDataRow,
        // so this engine's state is updated too.
        setCurrentRow(engine.currentRow);
        setStartDataRow(engine.startDataRow);
        setEndDataRow(engine.endDataRow);
        setMaxDataRows(engine.maxDataRows);
    }

    /**
     * Copies the view model the cloned engine generated (the designer page shows it) and the
     * layout widths worked out on its state back into this engine. Only crosstab column counts and
     * table width are carried over from the state.
     */
    public void updateDerivedState(InteractiveDataLayoutEngine engine) {
        AdhocUnifiedState originalState = (AdhocUnifiedState) getState();
        AdhocUnifiedState clonedState = (AdhocUnifiedState) engine.getState();
        // This engine's viewModel field now refers to the same view-model object as the other
        // engine.
        viewModel = engine.getViewModel();

        //set crosstab content width in original state
        if (engine instanceof InteractiveCrosstabEngine) {
            originalState.getCrosstabState().setNumberOfColumns(clonedState.getCrosstabState().getNumberOfColumns());
        }

        //set table actual width in original state
        if (engine instanceof InteractiveTableEngine) {
            originalState.setActualTableWidth(clonedState.getActualTableWidth());
        }
    }

    public AdhocUnifiedState getUnifiedState() {
        return (AdhocUnifiedState) getState();
    }

    public List<DynamicFilterObject> getExistingFilters(AdhocDataStrategy strategy, boolean draft) throws Exception {
        // Sets the strategy field as a side effect before reading non-draft or draft filters from
        // the current state.
        setStrategy(strategy);
        return getExistingFilters(draft, (AdhocUnifiedState)getState());
    }

    public List<DynamicFilterObject> getExistingFilters(boolean draft, AdhocUnifiedState state) throws Exception {

        // The state argument supplies the pod maps and the sub-filter list, while translation and
        // the complex filter read the engine's own state.
        List<DynamicFilterObject> dynamicFilterObjects = new ArrayList<DynamicFilterObject>();
        Map<String, String> filterPodStates = state.getFilterPodStates();
        Map<String, String> filterPodOperatorStates = state.getFilterPodOperatorStates();

        ExpressionEvaluator evaluator = strategy.getAdhocData().getFieldExpressionEvaluator();
        List<SubFilter> subFilterList = strategy.getSubFilterList(state, draft);
        for (SubFilter subFilter : subFilterList) {
            // One sub-filter can expand to several filter objects when its expression is a
            // compound of comparisons.
            dynamicFilterObjects.addAll(translateSubFilter(subFilter, evaluator, getState()));
        }

        for (DynamicFilterObject obj : dynamicFilterObjects) {
            // A filter is minimized or shows its operator when its id is a key in the matching
            // pod-state map; the stored value is not read.
            obj.setFilterPodMinimized(filterPodStates.containsKey(obj.getId()));
            obj.setFilterOperatorDisplayed(filterPodOperatorStates.containsKey(obj.getId()));
        }

        SubFilter complexFilter = getUnifiedState().getComplexFilter();
        if (complexFilter != null) {
            // When a complex filter exists, a filter is marked used only if its letter is
            // referenced in that expression; without one the used flag is left unset.
            Set<String> refs = ExpressionEvaluator.getReferences(complexFilter.getExpression(evaluator));
            for (DynamicFilterObject obj : dynamicFilterObjects) {
                obj.setUsed(refs.contains(obj.getFilterLetter()));
            }
        }

        return dynamicFilterObjects;
    }

    public void reorderSubFilter(int oldIndex, int newIndex) throws Exception {
        new HashMap<>(getState().getReportParameterValues());
        ((AdhocUnifiedState) getState()).reorderSubFilter(oldIndex, newIndex);
    }


    public String getComplexExpression() throws Exception {
        SubFilter complexFilter;
        complexFilter = getUnifiedState().getComplexFilter();
        // Yields the complex filter's expression text, or NO_VALUE when none is defined.
        return complexFilter != null ? complexFilter.getExpressionString() : NO_VALUE;
    }


    public JSONArray getSimpleFiltersCriteriaJSON(List<DynamicFilterObject> filters) {
        // The output lists filters in reverse of the given order; the input list itself is not
        // reordered.
        List<DynamicFilterObject> reversedFilters = new ArrayList<DynamicFilterObject>(filters);
        Collections.reverse(reversedFilters);

        JSONArray criteria = new JSONArray();

        try {
            for (DynamicFilterObject filterObject : reversedFilters) {
                JSONObject filterJson = new JSONObject();
                filterJson.put("filterLetter", filterObject.getFilterLetter());
                // Label and criteria text are escaped for use inside a JavaScript string literal.
                filterJson.put("label", StringEscapeUtils.escapeJavaScript(filterObject.getLabel()));
                filterJson.put("filterCriteria",
                               StringEscapeUtils.escapeJavaScript(filterObject.getExpressionAsString()));
                criteria.put(filterJson);
            }
        } catch (Exception e) {
            // Any failure while building the JSON is rethrown unchecked, with the original
            // exception's text in the message.
            throw new RuntimeException("Exception in getSimpleFiltersCriteria: " + e);
        }

        return criteria;

    }



    protected boolean isReadOnly(SubFilter subFilter){
        // A sub-filter is shown read-only when it cannot be edited or when its source is a data
        // chooser without a prompt.
        return !subFilter.isEditable() || subFilter.getSource() == SubFilter.Source.DATA_CHOOSER_NO_PROMPT;
    }

    protected List<DynamicFilterObject> translateSubFilter(SubFilter subFilter, ExpressionEvaluator evaluator, AdhocState state) throws Exception {
        JSONObject jsonObject;
        // The converter is built per call with the engine's calendar formats and server time zone.
        ExpressionJSONConverter converter = new ExpressionJSONConverter(evaluator, this.getCalendarFormatProvider(),
                this.getServerTimeZoneProvider().getTimeZone());

        // if Sub filter is not editable(settable), prepare Read-Only JSONObject
        if(isReadOnly(subFilter)){
            // Read-only filters are not decomposed: one object named "complex" carries the raw
            // expression string and the display names of the fields it references.
            DynamicFilterObject readOnlyFilterObject = new DynamicFilterObject();
            readOnlyFilterObject.setId(subFilter.getId());
            readOnlyFilterObject.setName("complex");
            readOnlyFilterObject.setFilterLetter(subFilter.getLetter());
            readOnlyFilterObject.setSource(subFilter.getSourceString());
            readOnlyFilterObject.setExpressionAsString(subFilter.getExpressionString());

            Set<String> fieldNames = ExpressionEvaluator.getVariableReferences(subFilter.getExpressionString());
            readOnlyFilterObject.setVariableNames(this.getDisplayNamesForVariables(fieldNames, state));

            List<DynamicFilterObject> listObject = new ArrayList<>();
            listObject.add(readOnlyFilterObject);

            return listObject;
        }
        else{
            // Editable filters are converted to JSON with the client time zone taken from the
            // current thread's time zone context, then split into filter objects.
            jsonObject = converter.createJSONObject(subFilter.getExpression(evaluator),
                    this.getClientTimeZoneProvider().withTimeZone(TimeZoneContextHolder.getTimeZone()));
            return getJSONForExpression(jsonObject, subFilter);
        }
    }

    List<DynamicFilterObject> getJSONForExpression(JSONObject json, SubFilter subFilter) throws Exception {

        List<DynamicFilterObject> dynamicList = new ArrayList<DynamicFilterObject>();

        JSONArray operands = json.getJSONArray("operands");
        int size = operands.length();
        // A single operand means a unary operator on one field; no right operands are collected,
        // so createFilterObject takes its no-value branch.
        if (size == 1) {
            String operatorType = json.getString("type");
            String operatorName = json.getString("name");
            JSONObject lOperand = operands.getJSONObject(0);
            dynamicList.add(createFilterObject(lOperand, getOperandsList(operatorName, operands), operatorType,
                    operatorName, subFilter, new ArrayList<String>()));
        } else {
            JSONObject firstJSONObject = operands.getJSONObject(0);
            // Only the first operand is checked: if it has its own operands the expression is
            // taken as a compound of comparisons, and every child then needs type, name and
            // operands or org.json throws JSONException.
            boolean hasKey = firstJSONObject.has("operands");
            if (hasKey) {
                // A negated compound pushes the negation into each child: "equals" becomes
                // "notequal" and any other name gets a "not" prefix, so "in" becomes "notin".
                boolean negate = json.getString("name").startsWith("not");
                for (int count = 0; count < size; count++) {
                    JSONObject temp = operands.getJSONObject(count);

                    String operatorType = temp.getString("type");
                    String operatorName = temp.getString("name");
                    if (negate) {
                        if (operatorName.equalsIgnoreCase("equals")) {
                            operatorName = "notequal";
                        } else {
                            operatorName = "not" + operatorName;
                        }
                    }
                    JSONArray tempOperands = temp.getJSONArray("operands");
                    JSONObject lOperand = tempOperands.getJSONObject(0);

                    dynamicList.add(createFilterObject(lOperand, getOperandsList(operatorName, tempOperands),
                            operatorType, operatorName, subFilter, new ArrayList<String>()));
                }
            } else {
                // Plain binary form: operand 0 is the field and the rest are its right-hand
                // values.
                String operatorType = json.getString("type");
                String operatorName = json.getString("name");
                JSONObject lOperand = operands.getJSONObject(0);
                dynamicList.add(createFilterObject(lOperand, getOperandsList(operatorName, operands), operatorType,
                        operatorName, subFilter, new ArrayList<String>()));
            }
        }
        return dynamicList;
    }

    protected List<JSONObject> getOperandsList(String operatorName, JSONArray operands) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (!operatorName.equalsIgnoreCase(ANY_VALUE_FUNC) || !operatorName.equalsIgnoreCase(ANY_VALUE_FUNC)) {
            // Index 0 is the left operand, so right-hand operands start at 1; a one-element array
            // gives an empty list, and null entries are skipped.
            for (int i = 1; i < operands.length(); i++) {
                JSONObject rOperand = operands.getJSONObject(i);
                if (rOperand != null) {
                    result.add(rOperand);
                }
            }

        }

        return result;
    }

    protected DynamicFilterObject createFilterObject(JSONObject lOperand, List<JSONObject> rOperands,
                                                     String operatorType, String operatorName, SubFilter subFilter, List<String> values) throws Exception {

        DynamicFilterObject filterObject = new DynamicFilterObject();
        boolean isRange = false;

        filterObject.setOperatorName(operatorName);
        filterObject.setOperatorType(operatorType);
        filterObject.setFilterLetter(subFilter.getLetter());

        //field label
        String fieldLabel = lOperand.getString("name");
        // Bracketed field references are unwrapped, so "[amount]" becomes "amount"; an unbracketed
        // name is kept as is.
        if (fieldLabel.startsWith("[") && fieldLabel.endsWith("]")) {
            fieldLabel = fieldLabel.substring(1, fieldLabel.length() - 1);
        }
        String fieldType = lOperand.getString("type");
        String fieldDataType = lOperand.getString("dataType");

        // get displayed name from state
        AdhocState state = getState();
        // An exact name match is tried first, then a dotted-suffix match; the label is the field's
        // display name, or the bare name when neither finds a field.
        AdhocField field = state.findField(fieldLabel);
        if (field == null) {

            field = getAdhocField(fieldLabel);
        }

        if (field != null) {
            filterObject.setLabel(field.getDisplay());
        } else {
            filterObject.setLabel(fieldLabel);
        }

        if (rOperands.size() > 0) {
            JSONObject rOperand = rOperands.get(0);
            //setting date type, if either side is date, time or timestamp
            if (fieldDataType != null && (fieldDataType.equals("Date") || fieldDataType.equals("Time") || fieldDataType.equals("Timestamp"))){
                String rFieldDataType = rOperand.has("dataType")? rOperand.getString("dataType"): null;
                if (rFieldDataType != null && (rFieldDataType.equals("Date") || rFieldDataType.equals("Time") || rFieldDataType.equals("Timestamp"))){
                    fieldDataType = rFieldDataType;
                }
            }
            String type = rOperand.getString("type");
            if (type.equalsIgnoreCase("list")) {

                //transform to JSONArray
                JSONArray arrayOfValues = new JSONArray(rOperand.getString("value"));

                for (int index = 0; index < arrayOfValues.length(); index++) {
                    JSONObject value = arrayOfValues.getJSONObject(index);
                    // Under a comma-decimal locale, numeric list values go back to dot form, so
                    // "1,5" is stored as "1.5".
                    if (getDecimalFormatSymbol().equalsIgnoreCase(",") && isNumericType(value)) {

                        String temp = value.getString("value").replace(",", ".");
                        values.add(temp);
                    } else {
                        values.add(value.getString("value"));
                    }

                }

            } else if (type.equalsIgnoreCase("range")) {
                // The operator is renamed from the original name: Date or Timestamp fields get
                // betweenDates or notbetweenDates, all other types get between or notBetween.
                isRange = true;
                boolean isDate = ((fieldDataType != null) && (fieldDataType.equals("Date") || fieldDataType.equals("Timestamp")));
                if(operatorName.startsWith("not")) {
                    filterObject.setOperatorName(isDate ? "notbetweenDates" : "notBetween");
                } else {
                    filterObject.setOperatorName(isDate ? "betweenDates" : "between");
                }
                String start;
                String end;

                // Range ends are formatted by type: decimals in the locale form, Timestamp and
                // Time in the client formats, Date in the client date format, anything else as
                // given.
                if (fieldDataType.equals("Decimal")) {
                    start = geti18nDecimalForm(rOperand.getString("start"));
                    end = geti18nDecimalForm(rOperand.getString("end"));
                } else if (fieldDataType.equals("Timestamp")) {
                    start = timestampToTimeZone(rOperand.getString("start"), null);
                    end = timestampToTimeZone(rOperand.getString("end"), null);
                } else if (fieldDataType.equals("Time")) {
                    start = timeToTimeZone(rOperand.getString("start"), null);
                    end = timeToTimeZone(rOperand.getString("end"), null);
                } else if (fieldDataType.equals("Date")) {
                    start = formatDate(rOperand.getString("start"));
                    end = formatDate(rOperand.getString("end"));
                } else {
                    start = rOperand.getString("start");
                    end = rOperand.getString("end");
                }
                values.add(start);
                values.add(end);
            } else if (type.equalsIgnoreCase("variable")) {
                // A variable operand compares two fields; no values are added, and the label
                // becomes both display names joined by " & ".
                String secondVariable = rOperand.getString("name");

                AdhocField secondField = state.findField(secondVariable);
                if (secondField == null) {
                    secondField = getAdhocField(secondVariable);
                }

                StringBuilder builder = new StringBuilder();
                builder.append(filterObject.getLabel());
                builder.append(" & ");
                builder.append(secondField != null ? secondField.getDisplay() : secondVariable);
                filterObject.setLabel(builder.toString());
            } else {
                // A single value is formatted by type; a second right operand, when present, is
                // formatted the same way and appended.
                if (fieldDataType.equals("Timestamp")) {
                    values.add(timestampToTimeZone(rOperand.getString("value"), null));
                } else if (fieldDataType.equals("Time")) {
                    values.add(timeToTimeZone(rOperand.getString("value"), null));
                } else if (fieldDataType.equals("Date")) {
                    values.add(formatDate(rOperand.getString("value")));
                } else {
                    values.add(rOperand.getString("value"));
                }
                if (rOperands.size() > 1 && rOperands.get(1) != null) {
                    if (fieldDataType.equals("Timestamp")) {
                        values.add(timestampToTimeZone(rOperands.get(1).getString("value"), null));
                    } else if (fieldDataType.equals("Time")) {
                        values.add(timeToTimeZone(rOperands.get(1).getString("value"), null));
                    } else if (fieldDataType.equals("Date")) {
                        values.add(formatDate(rOperands.get(1).getString("value")));
                    } else {
                        values.add(rOperands.get(1).getString("value"));
                    }
                }
            }

            // Records the right operand's kind, such as "list", "range" or "variable", as the
            // filter type.
            filterObject.setFilterType(type);
        } else {
            //for "is any value" function of date, time and timestamp values, we need below code to get dates in the range
            if (operatorName.equals(ANY_VALUE_FUNC) && (fieldDataType != null &&
                    (fieldDataType.equals("Date") || fieldDataType.equals("Time") || fieldDataType.equals("Timestamp")))) {
                isRange = true;
            }
        }
        // For an any-value filter on a temporal field found in the state, the values list is
        // replaced with min and max from getMaxMinValues.
        if (isRange && operatorName.equals(ANY_VALUE_FUNC) && field != null) {
            values = getMaxMinValues(field.getName());
        }
        // The name is the unbracketed field reference, not the display label.
        filterObject.setName(fieldLabel);
        filterObject.setFilterLabelType(fieldType);
        filterObject.setValue(values);
        filterObject.setId(subFilter.getId());
        filterObject.setEditable(subFilter.isEditable());

        filterObject.setFilterDataType(fieldDataType);
        filterObject.setExpressionAsString(subFilter.getExpressionString());

        return filterObject;

    }


    /**
     * Finds the first state field whose full name ends with "." followed by the given label.
     *
     * @param fieldLabel
     */
    protected AdhocField getAdhocField(String fieldLabel) {

        AdhocField field = null;

        // The suffix includes the dot, so "price" matches "orders.price" but not
        // "orders.unitprice"; the first match in list order wins and null means none matched.
        for (AdhocField f : state.getFieldList()) {
            String longName = f.getName();
            if (longName.endsWith("." + fieldLabel)) {
                field = f;
                break;
            }
        }
        return field;
    }

    protected String getDecimalFormatSymbol() {
        // The locale comes from Spring's thread-bound LocaleContextHolder, not from the engine's
        // locale field.
        Locale locale = LocaleContextHolder.getLocale();
        // create a DecimalFormatSymbols object for this locale
        DecimalFormatSymbols dfss = new DecimalFormatSymbols(locale);
        return Character.toString(dfss.getDecimalSeparator());
    }


    protected boolean isNumericType(JSONObject value) {
        try {
            String dataType = value.getString("type");
            // A substring test, so "Integer" matches through "Int"; a value without a "type" key
            // is logged and treated as non-numeric.
            return dataType.contains("Decimal") || dataType.contains("Int") || dataType.contains("Long");
        } catch (JSONException jsonException) {
            log.error("(isNumericType). Could find dataType while creating createFilterObject. Assuming non-numeric..", jsonException);
            return false;
        }
    }


    public List<String> getMaxMinValues(String fieldName) throws Exception {
        // Same lookup with no extra query parameters.
        return getMaxMinValues(fieldName, Collections.<String, Object>emptyMap());
    }

    public List<String> getMaxMinValues(String fieldName, Map<String, Object> queryParams) throws Exception {

        List<String> maxMinValues = new ArrayList<String>(2);
        // With filter-value prefetch disabled, two "~NULL~" placeholders stand in for min and max.
        if (!getStrategy().getAdhocEngine().getSlConfig().isPrefetchFilterValues()) {
            maxMinValues.add("~NULL~");
            maxMinValues.add("~NULL~");
        } else {
            // Otherwise the strategy computes Lowest then Highest for the field; each is formatted
            // for the client time zone, and a null one is left out, so the list holds zero to two
            // entries.
            List<Object> values = strategy.getSummaries(fieldName, queryParams,
                    new AggregateCreator.Function[]{AggregateCreator.Function.Lowest, AggregateCreator.Function.Highest});
            Object min = values.get(0);
            Object max = values.get(1);
            if (min != null) {
                maxMinValues.add(AdhocFilterUtils.formatFieldValue(min, this, clientTimeZone).getKey());
            }
            if (max != null) {
                maxMinValues.add(AdhocFilterUtils.formatFieldValue(max, this, clientTimeZone).getKey());
            }
        }
        return maxMinValues;
    }

    protected String timestampToTimeZone(String value, TimeZone inTimeZone) {
        // Parses the canonical timestamp literal in the given zone (callers here pass null), then
        // reformats it in the client datetime format without a zone override; unparseable input is
        // returned unchanged.
        DateFormat tsDateFormat = TimestampLiteral.getFormat(inTimeZone);
        try {
            Date date = tsDateFormat.parse(value);
            return timestampToTimeZone(new Timestamp(date.getTime()), null);
        } catch (ParseException e) {
            return value;
        }
    }

    protected String timeToTimeZone(String value, TimeZone inTimeZone) {
        // Same scheme for time literals: parse canonically, reformat for the client, and return
        // the input as is if parsing fails.
        DateFormat timeFormat = TimeLiteral.getFormat(inTimeZone);
        try {
            Date date = timeFormat.parse(value);
            return timeToTimeZone(new Time(date.getTime()), null);
        } catch (ParseException e) {
            return value;
        }
    }

    protected String formatDate(String value) {
        // Parses the canonical date literal and reformats it with the client date format;
        // unparseable input comes back unchanged.
        DateFormat dateFormat = DateLiteral.getFormat();
        try {
            Date date = dateFormat.parse(value);
            return formatDate(date);
        } catch (ParseException e) {
            return value;
        }
    }


    public String formatDate(Date date) {

        DateFormat clientFormatter = this.getCalendarFormatProvider().getDateFormat();
        return clientFormatter.format(date);
    }


    public String timestampToTimeZone(Timestamp value, TimeZone tz) {
        // the given time zone is applied only when the formatting rules allow it for this value
        DateFormat clientFormatter = this.getCalendarFormatProvider().getDatetimeFormat();

        // With a null time zone the formatter's zone is left as provided.
        if (tz != null && clientTimezoneFormattingRulesResolver.isApplyClientTimezone(value)) {

            clientFormatter.setTimeZone(tz);
        }

        return clientFormatter.format(value);
    }


    public String timeToTimeZone(Time value, TimeZone tz) {

        DateFormat clientFormatter = this.getCalendarFormatProvider().getTimeFormat();
        // The time is shifted into the client time zone by the transformer (the zone argument may
        // be null), then formatted with the client time pattern.
        return clientFormatter.format(timeZoneTransformer.toClientTimezone(value, tz));
    }

    public String geti18nDecimalForm(String value) {

        Locale locale = LocaleContextHolder.getLocale();
        // create a DecimalFormatSymbols object for this locale
        DecimalFormatSymbols dfss = new DecimalFormatSymbols(locale);
        String decimalSeperator = Character.toString(dfss.getDecimalSeparator());
        // Trailing zeros and then a trailing dot are removed only when a dot is present: "12.500"
        // becomes "12.5", "12.000" becomes "12", and "1200" stays as it is.
        value = value.indexOf(DECIMAL_SEPARATOR) < 0 ? value :
                value.replaceAll("0*$", "").replaceAll("\\.$", "");

        // The dot is swapped for the locale separator, so "12.5" becomes "12,5" under a
        // comma-decimal locale.
        return (value).replace(DECIMAL_SEPARATOR, decimalSeperator);
    }

    /**
     * Formats BigDecimal or BigDecimal base objects(Double and Float) to client-side format from java string
     * @param number Number containing a BigDecimal or BigDecimal dorivative object
     * @return Formatted string according to client format
     */
    public String geti18nDecimalForm(Number number){
        //Corrects the exponencial format issue for BigDecimal objects (Double e Float are converted to
        //BigDecimal before proceeding)
        if((number != null && number.toString().contains("E")) || (number instanceof BigDecimal)){
            // Doubles go through BigDecimal.valueOf, Floats through their string form, and
            // BigDecimals are used as they are; toPlainString then removes the exponent, so 1.0E-7
            // ends up as "0.0000001".
            BigDecimal bd;
            if (number instanceof Double){
                bd = BigDecimal.valueOf((Double) number);
            }else{
                if(number instanceof Float){
                    bd = new BigDecimal(number.toString());
                }else{
                    bd = (BigDecimal)number;
                }
            }
            return geti18nDecimalForm(bd.toPlainString());
        }else{
            // Other numbers use the locale's number format with grouping separators removed, so
            // 1234.5 under a US locale gives "1234.5"; the default format keeps at most three
            // fraction digits.
            Locale locale = LocaleContextHolder.getLocale();
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            String groupingSeparator = Character.toString(formatter.getDecimalFormatSymbols().getGroupingSeparator());
            return formatter.format(number).replaceAll("[" + groupingSeparator + "]", "");
        }
    }



    protected Set<String> getDisplayNamesForVariables(Set<String> variables, AdhocState state) {
        // Unknown names stay raw; a HashSet is used, so equal display names collapse and order is
        // not kept.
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

    protected AdhocUnifiedStateToQueryAdapter createStateAdapter(AdhocUnifiedState state, AdhocDataStrategy strategy) {
        // Design view picks the design-mode adapter, otherwise the display-mode one; both get the
        // engine's locale and time zone.
        return this.getIsDesignView() ?
                stateAdapterFactory.getDesignModeStateAdapter(state, strategy, getLocale(), getTimeZone()) :
                stateAdapterFactory.getDisplayModeStateAdapter(state, strategy, getLocale(), getTimeZone());
    }

    public InputControlsLogicService getInputControlsLogicService() {
        return inputControlsLogicService;
    }

    public void setInputControlsLogicService(InputControlsLogicService inputControlsLogicService) {
        this.inputControlsLogicService = inputControlsLogicService;
    }

    public void setExpressionBuilderFactory(ExpressionBuilderFactory expressionBuilderFactory) {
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

    protected AdhocDataStrategy getStrategy() {
        return strategy;
    }

    protected void setStrategy(AdhocDataStrategy strategy) {
        this.strategy = strategy;
    }

    public void setTimeZoneTransformer(TimeZoneTransformer timeZoneTransformer) {
        this.timeZoneTransformer = timeZoneTransformer;
    }

    //----------------------------------------------
    //  Dataset Size Code
    //----------------------------------------------
    public long getDatasetSize() {
        return 0;
    }

    //-------------------------------------------------
    //  Available Summary Functions
    //-------------------------------------------------
    protected Map<String, List<String>> generateAvailableSummaryFunctions(AdhocMetadata metadata) {
        // Keyed by field name in metadata order; each field lists the aggregate functions valid
        // for its expression.
        LinkedHashMap<String, List<String>> summarizedColumns = new LinkedHashMap<String, List<String>>();

        for (AdhocField f : metadata.getFieldList()) {
            Expression fieldExpr = metadata.getFieldExpression(f, true);
            ExpressionEvaluator eval = metadata.getFieldExpressionEvaluator();

            List<String> summaries = new ArrayList<String>(eval.getExpressionValidator().getValidAggregateFunctions(fieldExpr));
            // WeightedAverage and Custom are offered only to a field whose own aggregate function
            // is that one, so a field aggregated with "Sum" loses both.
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

    //-------------------------------------------------
    //  Available Summary from Time Functions
    //-------------------------------------------------
    protected Map<String, List<String>> generateAvailableTimeSummaryFunctions(AdhocMetadata metadata) {
        // Same construction as the plain summaries, but with the validator's time aggregate
        // functions.
        LinkedHashMap<String, List<String>> summarizedColumns = new LinkedHashMap<String, List<String>>();

        for (AdhocField f : metadata.getFieldList()) {
            Expression fieldExpr = metadata.getFieldExpression(f, true);
            ExpressionEvaluator eval = metadata.getFieldExpressionEvaluator();

            List<String> summaries = new ArrayList<String>(eval.getExpressionValidator().getValidTimeAggregateFunctions(fieldExpr));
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

    @Override
    public ViewModel generateViewModel(AdhocDataStrategy strategy, Map reportParameters) throws Exception {
        // The report parameters are not used; the call goes to the strategy-only overload.
        return generateViewModel(strategy);
    }

    public CompiledQuery getCompiledQuery() {
        return compiledQuery.get();
    }

    public boolean setCompiledQuery(CompiledQuery compiledQuery, CompiledQuery expected) {
        // Swaps in the new query only if the held one is still the expected one; false means it
        // had already changed.
        return this.compiledQuery.compareAndSet(expected, compiledQuery);
    }

    public void setCompiledQuery(CompiledQuery compiledQuery) {
        boolean wasSet = false;
        int count = 0;
        do {
            // Each attempt compares against the value just read, so it normally succeeds at once;
            // after 1000 failed tries, spaced 10 ms apart, it throws
            // ConcurrentModificationException, and interrupts during the sleep are ignored.
            wasSet = this.compiledQuery.compareAndSet(getCompiledQuery(), compiledQuery);
            if (wasSet) {
                continue;
            }
            if (++count > 1000) {
                log.info("CompiledQuery still changing after " + count + " waits, possible deadlock");
                throw new ConcurrentModificationException("Concurent access to compiled query, not able to set after 1000 attempts.");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        } while (!wasSet);
    }


    @Override
    public Optional<CompiledQuery> recompileQuery(AdhocDataStrategy strategy) throws Exception {
        // Stores the strategy, then always builds the query with the design-mode adapter, whatever
        // the design-view flag says.
        setStrategy(strategy);
        Query queryInput = stateAdapterFactory.getDesignModeStateAdapter((AdhocUnifiedState) getState(),
                this.getStrategy(), this.getLocale(), this.getTimeZone()).toAdhocQuery();

        queryInput.addParameters(getStrategy().getAdhocData().getExtraReportParameters());

        try {
            AdhocDataStrategy.QueryStatus queryStatus = getStrategy().isValidQuery(queryInput);
            // OK, EMPTY, MISSING_MEASURE_DIMENSION and MISSING_COLUMN_AXIS count as valid; any
            // other status marks the state invalid and throws.
            boolean invalidQuery = queryStatus != AdhocDataStrategy.QueryStatus.OK && queryStatus != AdhocDataStrategy.QueryStatus.EMPTY &&
                    queryStatus != AdhocDataStrategy.QueryStatus.MISSING_MEASURE_DIMENSION &&
                    queryStatus != AdhocDataStrategy.QueryStatus.MISSING_COLUMN_AXIS;
            state.setQueryValid(!invalidQuery);

            if (invalidQuery) {
                throw new Exception("Invalid query status: " + queryStatus.toString());
            }

            CompiledQuery cq = strategy.compile(queryInput);
            // The new query replaces whatever compiled query is held.
            this.setCompiledQuery(cq);
            return Optional.of(cq);
        } catch (QueryValidationException e) {
            // A validation failure during checking or compiling marks the state invalid and
            // returns an absent Optional instead of throwing.
            log.debug(e.getMessage(), e);
            state.setQueryValid(false);
            return Optional.absent();
        }
    }


    public Map<String, Object> getAdhocTrees() throws Exception {
        Map<String, Object> sessionAttributes = new HashMap<String, Object>(3);
        AdhocMetadata data = getState().getFieldManager();

        BaseTreeDataProvider dimensionsTree = null;
        BaseTreeDataProvider measuresTree = null;

        // OLAP metadata builds its trees from dimensions and measures; otherwise both trees are
        // built from field lists made by getFieldsTree.
        if (data.isOLAP()) {
            dimensionsTree = new OLAPDimensionTreeDataProvider(data.getNonMeasureDimensions());
            measuresTree = new OLAPDimensionTreeDataProvider(data.getMeasuresDimension(), data.getMeasures());
        } else {
            dimensionsTree = new AvailableFieldsTreeDataProvider(data, getFieldsTree(getState(), false),
                    data.getBundle());
            measuresTree = new AvailableFieldsTreeDataProvider(data, getFieldsTree(getState(), true),
                    data.getBundle());
        }

        sessionAttributes.put("dimensionsTreeDataProvider", dimensionsTree);
        sessionAttributes.put("measuresTreeDataProvider", measuresTree);

        // The sorting tree is added only when there are available fields; a trailing "_spacer" or
        // "_artificial" entry is dropped from a copy, and only the last element is checked.
        if (getState().getAvailableFields().size() > 0) {
            List fieldsForSorting = new ArrayList(getState().getAvailableFields());
            AdhocField lastField = (AdhocField) fieldsForSorting.get(fieldsForSorting.size() - 1);
            if ("_spacer".equals(lastField.getName()) ||
                    "_artificial".equals(lastField.getName())) {
                fieldsForSorting.remove(lastField);
            }

            AvailableFieldsTreeDataProvider availableFieldsTreeForSorting = new AvailableFieldsTreeDataProvider(
                    data, fieldsForSorting, data.getBundle());

            sessionAttributes.put("availableFieldsTreeDataProvider", availableFieldsTreeForSorting);
        }
        return sessionAttributes;
    }

    private List<AdhocField> getFieldsTree(AdhocState state, boolean isMeasures) throws Exception {
        List<AdhocField> fields = new ArrayList<AdhocField>();
        List availableFields = state.getAvailableFields();
        // Null or empty available fields give an empty list.
        if ((availableFields != null) && (availableFields.size() > 0)) {
            List<? extends AdhocField> dimensionsOrMeasures = isMeasures ?
                    state.getFieldManager().getMeasures() : state.getFieldManager().getNonMeasureDimensions();
            AdhocField firstField = (AdhocField) availableFields.get(0);
            for (AdhocField dimensionsOrMeasure : dimensionsOrMeasures) {
                // Each entry is a clone() of the field-map entry for that measure or dimension
                // name.
                AdhocField field = (AdhocField) state.getFieldManager().getFieldMap()
                        .get(dimensionsOrMeasure.getName()).clone();

                fields.add(field);
                // Only the first copied field receives the tree-label, table-as-list and
                // sort-order properties, taken from the first available field.
                if (fields.size() == 1) {
                    field.setProperty("adhoc.tree.labels",
                            firstField.getProperty("adhoc.tree.labels"));
                    field.setProperty("slIsTableAsList",
                            firstField.getProperty("slIsTableAsList"));
                    field.setProperty("semantic.tree.sort.order",
                            firstField.getProperty("semantic.tree.sort.order"));
                }
            }

            AdhocField lastField = (AdhocField) availableFields.get(availableFields.size() - 1);
            // For measures, a trailing "_spacer" in the available fields is cloned onto the end of
            // the list.
            if ((isMeasures) && ("_spacer".equals(lastField.getName())))
                fields.add((AdhocField) lastField.clone());
        }
        return fields;
    }
}
