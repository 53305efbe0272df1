package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionJSONConverter;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.Olap4jDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.formatting.Formatter;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.view.CrosstabBaseViewModel;
import com.brirenex.ji.adhoc_engine.migration.converter.StateAdapterFactory;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class InteractiveCrosstabBaseEngine extends InteractiveDataLayoutEngine {
    public static final int ROW_AXIS = 0;
    public static final int COLUMN_AXIS = 1;

    private Formatter formatter;
    protected BitSet columnTreeLevelSliceable;
    protected BitSet rowTreeLevelSliceable;

    protected abstract String getViewType(AdhocMetadata metadata );

    public abstract CrosstabBaseViewModel initViewModel(AdhocUnifiedState state, AdhocDataStrategy strategy) throws Exception;

    /**
     * Creates an instance of DimensionDataSet from the WorkingDataSet and records the query status
     * in the view model.
     */
    protected class DimensionDataSetInitializer {
        private CrosstabBaseViewModel viewModel;
        private boolean isRuntime = false;
        private DimensionDataSet dds = null;
        private boolean queryHasMeasures;

        /**
         * Creates an initializer with isRuntime set to false.
         *
         * @param viewModel - the view model receiving the query status.
         */

        public DimensionDataSetInitializer(CrosstabBaseViewModel viewModel) {
            this(viewModel, false);
        }

        public DimensionDataSetInitializer(CrosstabBaseViewModel viewModel, boolean isRuntime) {
            this.viewModel = viewModel;
            this.isRuntime = isRuntime;
        }

        public DimensionDataSet getDds() {
            return dds;
        }

        public boolean doesQueryHasMeasures() {
            return queryHasMeasures;
        }

        public void init() throws Exception {
            StateAdapterFactory adapters = getAdhocEngine().getStateAdapterFactory();
            Query query = (getIsDesignView() ? adapters.getDesignModeStateAdapter(getUnifiedState(), getStrategy(), getLocale(), getTimeZone())
                    : adapters.getDisplayModeStateAdapter(getUnifiedState(), getStrategy(), getLocale(), getTimeZone())).toAdhocQuery(isRuntime);
            AdhocDataStrategy.QueryStatus queryStatus = getStrategy().isValidQuery(query);
            viewModel.setQueryStatus(queryStatus.toString());

            // Reset on every call, so a previous call's missing-measure result does not carry
            // over.
            queryHasMeasures = true;

            if (queryStatus.equals(AdhocDataStrategy.QueryStatus.OK)) {
                dds = initDimensionDataSet(viewModel.isShowingFullData());
                // When no data set is used, a null result is accepted and the query status stays
                // as recorded above.
                if (dds == null && getState().usingNoDataSet()) {
                    return;
                }
                DimensionDataSet.Status dimensionDataSetStatus = dds.getStatus();
                // An empty result axis replaces the recorded query status and drops the data set,
                // so callers see no data rather than an empty tree.
                if (dimensionDataSetStatus.equals(DimensionDataSet.Status.EMPTY_RESULT_AXIS)) {
                    viewModel.setQueryStatus(AdhocDataStrategy.QueryStatus.EMPTY_RESULT_AXIS.toString());
                    dds = null;
                } else if (dimensionDataSetStatus.equals(DimensionDataSet.Status.MISSING_MEASURE_DIMENSION)) {
                    queryHasMeasures = false;
                }
            }
        }

        protected DimensionDataSet initDimensionDataSet(boolean useFullData) throws Exception {
            WorkingDataSet wds = initWorkingDataSet(isRuntime);
            if (wds == null) {
                return null;
            }
            return getCompiledQuery().getDimensionDataSet(wds, useFullData);
        }
    }

    /**
     * getLabelForHTML returns the label that should be displayed for the given TreeNode.
     * <p/>
     * Measures use their own label; "all" members and empty placeholders use the totals label.
     *
     * @param sourceType Data source type
     * @param node       is a TreeNode instance.
     * @param axis       the axis the node belongs to.
     * @return String - the label of the dimension member or attribute member.
     */
    protected String getLabelForHTML(AdhocDataStrategy.SourceType sourceType, TreeNode node, int axis) {
        DimensionMember dm = node.getMember();
        DimensionMember.DimensionMemberType dmt = dm.getDimensionMemberType();
        // A measure always shows its own label, even if it would otherwise count as an "all"
        // member.
        if ((dmt != null) && dmt.equals(DimensionMember.DimensionMemberType.MEASURE)) {
            return node.getMember().getLabel(getFormatter());
        }

        if (dm.isAll()) {
            return getTotalsLabel(sourceType);
        }

        // A null member type skips this check and falls through to the member's own label.
        if (dmt != null) {
            switch (dmt) {
                case ALL:
                case EMPTY_PLACEHOLDER: {
                    return getTotalsLabel(sourceType);
                }
            }
        }

        return node.getMember().getLabel(getFormatter());
    }

    protected String getTotalsLabel(AdhocDataStrategy.SourceType sourceType) {
        // Tabular sources call the total "Totals" via ADH_231_TOTALS and OLAP sources use
        // ADH_231_ALL. Any other source type throws.
        switch (sourceType) {
            case TABULAR:
                return getAdhocEngine().getMessages().getMessage("ADH_231_TOTALS", null, locale);
            case OLAP:
                return getAdhocEngine().getMessages().getMessage("ADH_231_ALL", null, locale);
            default:
                throw new RuntimeException("Unhandled source type " + sourceType);
        }
    }

    public Formatter getFormatter() {
        // Created once and reused. The locale is captured at creation, so a later change to the
        // engine locale is not picked up.
        if (formatter == null) {
            formatter = new Formatter() {
                private Locale locale = InteractiveCrosstabBaseEngine.this.locale;

                public void setLocale(Locale locale) {
                    this.locale = locale;
                }

                public Locale getLocale() {
                    return locale;
                }

                public String format(Object value) {
                    return format(value, null);
                }

                public String format(Object value, String mask) {
                    // A null value is formatted as a String.
                    Class valueClass = (value == null) ? java.lang.String.class : value.getClass();
                    String label = getAdhocEngine().formatValue(value, mask, valueClass.getName(), locale, clientTimeZone, false);
                    // A blank label is replaced by a non-breaking space so the HTML cell is never
                    // empty.
                    return (label.trim().length() > 0) ? label : "&nbsp;";
                }
            };
        }
        return formatter;
    }


    /**
     * Create a viewModel from the column groups.
     *
     * @param state         is the Adhoc state.
     * @param crosstabState is the crosstab state.
     * @param model         is the view model to fill.
     * @param dds           - set of all column and row possibilities.
     * @return a BitSet of all columns.
     */
    protected BitSet generateColumnLevels(AdhocUnifiedState state, CrosstabStateDelegate crosstabState, CrosstabBaseViewModel model,
                                          DimensionDataSet dds) throws Exception {
        BitSet columnTreeLevelShown = new BitSet();
        // Replaced on every call, so it describes only the most recent column layout.
        columnTreeLevelSliceable = new BitSet(); // TreeLevels level is sliceable?

        if (crosstabState.getColumnGroups().size() == 0) {
            model.addColumnLevel(model.newNullCrosstabLevel());
            columnTreeLevelShown.set(0);
        } else {
            // Tree level 0 belongs to the null level used when there are no column groups, so real
            // levels start at 1. Every level up to the dimension depth takes an index even when
            // hidden, so bit positions match depth in the column tree. For example, with two
            // dimensions of depth 1 and 0, dimension 0 uses levels 1 and 2 and dimension 1 uses
            // level 3.
            int treeLevelIndex = 1;
            for (int dimIndex = 0; dimIndex < crosstabState.getColumnAxis().getDimensions().size(); ++dimIndex) {
                AdhocQueryDimension dim = crosstabState.getColumnAxis().getDimensions().get(dimIndex);
                List<AdhocColumn> measures = null;
                if (dim.isMeasureDimension()) {
                    measures = state.getMeasures();
                    model.setMeasureDimensionIndex(dimIndex);
                    // The first measure index is the count of column levels added so far, which
                    // counts only visible levels, not tree levels.
                    model.setFirstMeasureIndex(model.getColumnLevels().size());
                    model.setMeasureDimensionInColumns(true);
                }

                createViewDimension(model, dim, measures, false);

                // Without a data set the view dimension is still registered, but no levels are
                // added and no tree level bits are set.
                if (dds == null) {
                    continue;
                }

                int dimensionDepth = dds.getDimensionDepth(AxisName.COLUMNS, dimIndex);
                for (int levelIndex = 0; levelIndex <= dimensionDepth; ++levelIndex) {
                    AdhocQueryLevel level = dim.getLevelsForSelectedHierarchy().get(levelIndex);
                    if (log.isDebugEnabled()) {
                        log.debug("column dim " + dimIndex + "(" + dim.getName() + ")");
                        log.debug("  level " + levelIndex + " (" + level.getName() + ") visible = " + level.isVisible());
                        log.debug("  tree level = " + treeLevelIndex);
                    }
                    if (level.isVisible()) {
                        // Re-bucketing is offered only when the level type has more than two
                        // categorizers.
                        boolean canReBucket = getAdhocEngine().getCategorizerFactory().getAvailableCategorizers(level.getType()).size() > 2;
                        model.addColumnLevel(model.new CrosstabLevel(level, dim.getName(), canReBucket, level.isIncludeAll()));
                        columnTreeLevelShown.set(treeLevelIndex);
                        boolean isOLAP = "olap_crosstab".equals(model.getViewType());
                        // In OLAP views only levels of the first dimension can be sliced; tabular
                        // views allow any dimension. "All" levels and the measure dimension are
                        // never sliceable.
                        boolean sliceable = ((dimIndex == 0) || !isOLAP) && !level.isAll() && measures == null;
                        columnTreeLevelSliceable.set(treeLevelIndex, sliceable);

                        if (log.isDebugEnabled()) {
                            log.debug("  is " + (level.isVisible() ? "   " : "NOT") + " Visible");
                            log.debug("  is " + (sliceable ? "   " : "NOT") + " sliceable");
                            log.debug("  is " + (level.isExpanded() ? "" : "NOT") + " expanded.");
                        }
                    }
                    ++treeLevelIndex;
                }
            }
        }

        return columnTreeLevelShown;
    }

    protected void createViewDimension(CrosstabBaseViewModel crosstabViewModel, AdhocQueryDimension dim, List<AdhocColumn> measures, boolean isRow) {
        if (measures != null) {
            // The measures become the members of the first level of a clone, not of the dimension
            // passed in from the query axis.
            dim = dim.clone();
            dim.getLevels().get(0).setMembers(measures);
        }
        CrosstabBaseViewModel.CrosstabDimension xtabDim = crosstabViewModel.new CrosstabDimension(dim);
        if (isRow) {
            crosstabViewModel.getRowDimensions().add(xtabDim);
        } else {
            crosstabViewModel.getColumnDimensions().add(xtabDim);
        }
    }

    /**
     * Create a viewModel from the row groups.
     *
     * @param state         is the Adhoc state.
     * @param crosstabState is the crosstab state.
     * @param model         is the view model to fill.
     * @param dds           - set of all column and row possibilities.
     * @return a BitSet of all rows.
     */
    protected BitSet generateRowLevels(AdhocUnifiedState state, CrosstabStateDelegate crosstabState, CrosstabBaseViewModel model,
                                       DimensionDataSet dds) throws Exception {
        BitSet rowTreeLevelShown = new BitSet();
        // Replaced on every call, so it describes only the most recent row layout.
        rowTreeLevelSliceable = new BitSet();

        if (state.getCrosstabState().getRowGroups().size() == 0) {
            model.addRowLevel(model.newNullCrosstabLevel());
            rowTreeLevelShown.set(0);
        } else {
            // Row tree levels are numbered the same way as column levels: 0 is the null level,
            // real levels start at 1, and hidden levels still take an index.
            int treeLevelIndex = 1;
            for (int dimIndex = 0; dimIndex < crosstabState.getRowAxis().getDimensions().size(); ++dimIndex) {
                AdhocQueryDimension dim = crosstabState.getRowAxis().getDimensions().get(dimIndex);

                List<AdhocColumn> measures = null;
                if (dim.isMeasureDimension()) {
                    measures = state.getMeasures();
                    model.setMeasureDimensionIndex(dimIndex);
                    // Counts only the visible row levels added before the measure dimension.
                    model.setFirstMeasureIndex(model.getRowLevels().size());
                    model.setMeasureDimensionInColumns(false);
                }

                createViewDimension(model, dim, measures, true);

                if (dds == null) {
                    continue;
                }

                int dimensionDepth = dds.getDimensionDepth(AxisName.ROWS, dimIndex);
                for (int levelIndex = 0; levelIndex <= dimensionDepth; ++levelIndex) {
                    AdhocQueryLevel level = dim.getLevelsForSelectedHierarchy().get(levelIndex);
                    if (log.isDebugEnabled()) {
                        log.debug("row dim " + dimIndex + "(" + dim.getName() + ")");
                        log.debug("  level " + levelIndex + " (" + level.getName() + ") visible = " + level.isVisible());
                        log.debug("  tree level = " + treeLevelIndex);
                    }
                    if (level.isVisible()) {

                        // Re-bucketing is offered only when the level type has more than two
                        // categorizers.
                        boolean canReBucket = getAdhocEngine().getCategorizerFactory().getAvailableCategorizers(level.getType()).size() > 2;
                        CrosstabBaseViewModel.CrosstabLevel viewLevel = model.new CrosstabLevel(level, dim.getName(), canReBucket, level.isIncludeAll());
                        model.addRowLevel(viewLevel);
                        rowTreeLevelShown.set(treeLevelIndex);
                        boolean isOLAP = "olap_crosstab".equals(model.getViewType());
                        // In OLAP views only levels of the first row dimension can be sliced.
                        // "All" levels and the measure dimension never can.
                        boolean sliceable = ((dimIndex == 0) || !isOLAP) && !level.isAll() && measures == null;
                        rowTreeLevelSliceable.set(treeLevelIndex, sliceable);

                        if (log.isDebugEnabled()) {
                            log.debug("  is " + (level.isVisible() ? "   " : "NOT") + " Visible");
                            log.debug("  is " + (sliceable ? "   " : "NOT") + " sliceable");
                        }
                    }
                    ++treeLevelIndex;
                }
            }
        }

        return rowTreeLevelShown;
    }

    /**
     * Obtains the existing filters of the current ADHOC filter state.
     * <p/>
     * Non-OLAP sources are handled by the superclass. For OLAP sources each sub filter expression is
     * converted to JSON and split into one DynamicFilterObject per filter.
     *
     * @param draft whether to use the raw (draft) sub filter list.
     * @return List containing all filters found in current ADHOC Filter State
     */
    @Override
    public List<DynamicFilterObject> getExistingFilters(boolean draft) throws Exception {

        Map<String, String> tempFilters = new HashMap<String, String>(getState().getReportParameterValues());

        // Non-OLAP sources are fully handled by the superclass.
        if (!getStrategy().isOLAP()) {
            return super.getExistingFilters(draft);
        }

        AdhocUnifiedState state = (AdhocUnifiedState) getState();
        List<DynamicFilterObject> dynamicFilterObjects = new ArrayList<DynamicFilterObject>();

        Map<String, String> filterPodStates = state.getFilterPodStates();
        Map<String, String> filterPodOperatorStates = state.getFilterPodOperatorStates();

        ExpressionEvaluator evaluator = getStrategy().getAdhocData().getFieldExpressionEvaluator();

        ExpressionJSONConverter converter = new ExpressionJSONConverter(evaluator, getAdhocEngine().getMessages());

        // The sub filter lists are rebuilt before either list is read.
        getStrategy().initSubFilterList(state, tempFilters);
        List<SubFilter> filters = draft ? state.getRawSubFilterList() : state.getSubFilterList();
        for (SubFilter subFilter : filters) {
            Expression e = subFilter.getExpression(evaluator);
            JSONObject jsonObject = converter.createJSONObject(e);
            dynamicFilterObjects.addAll(getJSONForExpression(jsonObject, subFilter));
        }


        for (DynamicFilterObject obj : dynamicFilterObjects) {
            // The minimized and operator-displayed flags depend only on whether the filter id is a
            // key in the pod state maps; the stored values are ignored.
            obj.setFilterPodMinimized(filterPodStates.containsKey(obj.getId()));
            obj.setFilterOperatorDisplayed(filterPodOperatorStates.containsKey(obj.getId()));
        }

        // at this point, we have all our available filters, and what state they belong in.
        return dynamicFilterObjects;

    }

    // This method returns a list containing all the different filters in the expression
    private List<DynamicFilterObject> getJSONForExpression(JSONObject json, SubFilter subFilter) throws Exception {
        List<DynamicFilterObject> dynamicList = new ArrayList<DynamicFilterObject>();
        JSONArray operands = json.getJSONArray("operands");

        int size = operands.length();

        // A single operand is treated as one filter built from this expression's own type and
        // name.
        if (size == 1) { // operands size 1?  then it's only one filter
            String operatorType = json.getString("type"); // get the type (ie: "string", "dimension", "measure", etc.)
            String operatorName = json.getString("name"); // get the name (ie: "equals", "gt", "lt", etc.)
            JSONObject lOperand = operands.getJSONObject(0); // field name of the filter
            JSONObject rOperand = null;

            // "isAnyValue" has no value operand, so the right operand stays null.
            if (!operatorName.equalsIgnoreCase("isAnyValue")) { // are we filtering by a specific value?
                rOperand = operands.getJSONObject(1); // value filter by
            }

            dynamicList.add(createFilterObject(lOperand, rOperand, operatorType, operatorName, subFilter)); // create the filter object
        } else { // more than one operand? determine if it's a list of values or list of filters

            JSONObject firstJSONObject = operands.getJSONObject(0); // get the first operand
            // it's a list of filters if an operand array exists in the first operand
            boolean hasKey = firstJSONObject.has("operands");


            if (hasKey) { // there is an operand array within 1st then it's a list of filters

                // retrieve name so we can see if it's negated (ie: "notequals")

                boolean negate = json.getString("name").startsWith("not");

                // Negation on the parent is pushed down onto each child, because children are
                // emitted as separate filters. "equals" becomes "notequal" without the trailing s;
                // any other name just gets the prefix, so "contains" becomes "notcontains".
                for (int count = 0; count < size; count++) {

                    JSONObject temp = operands.getJSONObject(count); // now traverse across all of the filters!
                    String operatorType = temp.getString("type"); // get the type (ie: "string", "dimension", "measure", etc.)
                    String operatorName = temp.getString("name"); // get the name (ie: "equals", "gt", "lt", etc)
                    if (negate) {
                        if (operatorName.equalsIgnoreCase("equals")) {
                            operatorName = "notequal";
                        } else {
                            operatorName = "not" + operatorName;
                        }
                    }

                    // retrieve the operands (field name and value filter by)
                    JSONArray tempOperands = temp.getJSONArray("operands");

                    JSONObject lOperand = tempOperands.getJSONObject(0); // retrieve field name
                    JSONObject rOperand = null;

                    // if it is filter by specific value (ie: contains, etc).
                    if (!operatorName.equalsIgnoreCase("isAnyValue")) {
                        rOperand = tempOperands.getJSONObject(1); // get the value filter by
                    }

                    // add the new filter object to the array of
                    // DynamicFilterObjects
                    dynamicList.add(createFilterObject(lOperand, rOperand, operatorType, operatorName, subFilter));
                }
            } else { // it's only one filter

                String operatorType = json.getString("type"); // get the type (ie: "string", "dimension", "measure", etc.)
                String operatorName = json.getString("name"); // get the name (ie: "equals", "gt", "lt", etc.)

                JSONObject lOperand = operands.getJSONObject(0); // field name of the filter
                JSONObject rOperand = null;

                // filter by specific value (ie: contains, equals, etc.)
                if (!operatorName.equalsIgnoreCase("isAnyValue")) {
                    rOperand = operands.getJSONObject(1); // value filter by
                }

                // create and add the new filter object to the array of
                // DynamicFilterObjects
                dynamicList.add(createFilterObject(lOperand, rOperand, operatorType, operatorName, subFilter));
            }
        }

        return dynamicList;
    }

    /**
     * populates a filter object and returns the newly made filter object
     * <p/>
     * This is *NOT* a full fledged filter object type.  It has minimal data required. Things like the SubFilter name are not
     * present; only the filter letter is set.
     *
     * @param lOperand     - left operand containing field info
     * @param rOperand     - right operand containing new value to filter by
     * @param operatorType - type of operator
     * @param operatorName - name of operator
     * @param subFilter    - the sub filter the operands belong to
     * @return DynamicFilterObject describing the filter
     * @throws Exception - bubbling to higher levels.
     */

    private DynamicFilterObject createFilterObject(JSONObject lOperand, JSONObject rOperand, String operatorType,
                                                   String operatorName, SubFilter subFilter) throws Exception {
        DynamicFilterObject filterObject = new DynamicFilterObject(); // create new filter object
        List<String> values = new ArrayList<String>(); // create a new array to fill in the values of the filter

        // get operator name and type and set it into the object
        filterObject.setOperatorName(operatorName);
        filterObject.setOperatorType(operatorType);
        filterObject.setFilterLetter(subFilter.getLetter());

        String fieldLabel = lOperand.getString("name"); // name of the filtered field
        String fieldType = lOperand.getString("type"); // the underlying type of the field
        String fieldDataType = lOperand.getString("dataType");


        AdhocState state = this.getState(); // retrieve the state object

        // if not normal dimension or measure, we *should* be able to find it
        // as a calculated field.
        AdhocField field = state.findField(fieldLabel); // this should retrieve a dynamic field like YEAR.

        if (field == null) {
            field = getAdhocField(fieldLabel);
        }

        if (field != null) { // if a field
            filterObject.setLabel(field.getDisplay()); // set the display name as default
        } else {
            filterObject.setLabel(fieldLabel); // if field not found, then just assume field label
        }

        if (rOperand != null) { // has filter by value(s)?
            String type = rOperand.getString("type"); // get operand type
            if (type.equalsIgnoreCase("list")) { // this is a list of values (ie: contains, matches)

                // The list arrives as a JSON array encoded in a string, so it is parsed again
                // here.
                JSONArray arrayOfValues = new JSONArray(rOperand.getString("value")); // retrieve passed value

                for (int index = 0; index < arrayOfValues.length(); index++) { // loop through the values.

                    JSONObject value = arrayOfValues.getJSONObject(index); // retrieve the value operand
                    if (value.getString("type").equals("variable")) {  // could be direct value or report variable!
                        // For a report variable the variable name is stored, not its value.
                        values.add(value.getString("name"));  // we add in the *variable* name not the value.
                    } else {
                        // With a comma decimal separator, numeric values are normalised to a dot.
                        // For example, "1,5" becomes "1.5". Non-numeric values keep their commas.
                        if (getDecimalFormatSymbol().equalsIgnoreCase(",") && isNumericType(value)) {
                            // if the client is using comma as the decimal separator then it needs to be replaced by a dot
                            values.add(value.getString("value").replace(",", "."));

                        } else { // dont need anything besides the "value" information
                            values.add(value.getString("value"));
                        }
                    }
                }
            } else if (type.equalsIgnoreCase("variable")) {
                String rhs = rOperand.getString("name");
                values.add(rhs);
            } else {
                // Only "list" and "variable" right-hand operands are supported; any other type
                // aborts building the filters.
                throw new IllegalArgumentException("unexpected type '" + type + "'");
            }
            // The filter type is set only when there is a right operand; "isAnyValue" filters
            // leave it unset.
            filterObject.setFilterType(type); // set filter type as that returned by query string
        }

        String propertyName = fieldLabel;

        // resolve the level of the field and check how many member values it has
        MDXExpressionEvaluator eval = (MDXExpressionEvaluator) getStrategy().getExpressionEvaluator();
        // The field name must parse as an MDX variable whose field is a level; the casts fail
        // otherwise.
        MDXVariable levelVar = (MDXVariable) eval.parseExpression(propertyName);

        AdhocLevel level = (AdhocLevel) levelVar.getField();

        Expression valueFilter = null;
        // For a cascading filter, the member count is taken under the filter it cascades from.
        SubFilter cascadeSource = subFilter.getCascadeFrom();
        if (cascadeSource != null) {
            valueFilter = cascadeSource.getExpression(eval);
        }
        List<Expression> memberExpressionList = getStrategy().getMemberExpressionList(propertyName, 0, valueFilter);
        // Strictly greater than the limit. With a limit of 1000, exactly 1000 members is not
        // flagged, but 1001 is.
        filterObject.setHitMaxValues(memberExpressionList.size() > getStrategy().getMaxFilterValues());
        if (filterObject.isHitMaxValues()) {
            log.warn("exceeded max filter value limit of " + getStrategy().getMaxFilterValues() + " for field " + propertyName);
        }

        // Records whether the level's dimension begins with an "all" level, taken from level 0 of
        // the dimension.
        filterObject.setIsFirstLevelInHierarchyAll(level.getDimension().getLevels().get(0).isAll());
        filterObject.setName(propertyName);
        filterObject.setFilterLabelType(fieldType); // set the label type
        filterObject.setValue(values); // set the value that the user selects
        filterObject.setId(subFilter.getId());
        filterObject.setEditable(subFilter.isEditable());
        filterObject.setFilterDataType(fieldDataType);

        // add in our raw parsed string.

        filterObject.setExpressionAsString(subFilter.getExpressionString());

        return filterObject; // return newly created filter object
    }

    private String viewBeanName;
    /**
     * Defaults to the designer context until setViewContext is called.
     */
    private String viewContext = "DESIGNER";

    public void setViewBeanName(String viewBeanName) {
        this.viewBeanName = viewBeanName;
    }

    public String getViewBeanName() {
        return viewBeanName;
    }

    public void setViewContext(String viewContext) {
        this.viewContext = viewContext;
    }

    public String getViewContext() {
        return viewContext;
    }

    protected void createViewModel() {
        // The view bean name must be set before this is called; the model is looked up from the
        // bean factory by that name.
        viewModel = (ViewModel) getBeanFactory().getBean(getViewBeanName());
        viewModel.setViewContext(getViewContext());
    }

    protected void printTree(final AdhocDataStrategy.SourceType sourceType, TreeNode treeNode, final int axis) {
        if (treeNode == null) {
            log.debug("Tree node is null");
        } else {
            log.debug("Display name(Level number) - Actual name/Dimension member type/Member class simple name");
            treeNode.walk(new TreeNode.TreeNodeVisitor() {
                public void visit(TreeNode node) {
                    String indent = "";
                    int level = node.getLevel();
                    // Each tree level indents the line by four spaces.
                    for (int i = 0; i < level; ++i) {
                        indent += "    ";
                    }
                    // Placeholder used when the member is not an Olap4j member or has no actual
                    // name.
                    String actualName = "ACTUAL_NAME_NOT_DEFINED";
                    if (node.getMember() instanceof Olap4jDimensionMember) {
                        Olap4jDimensionMember olap4jDimensionMember = (Olap4jDimensionMember) node.getMember();
                        if (olap4jDimensionMember.getActualName() != null && olap4jDimensionMember.getActualName().length() != 0) {
                            actualName = olap4jDimensionMember.getActualName();
                        }
                    }
                    log.debug(indent + getLabelForHTML(sourceType, node, axis) + "(" + level + ") - " + actualName + "/" +
                            String.valueOf(node.getMember().getDimensionMemberType()) + "/" + node.getMember().getClass().getSimpleName());
                }
            });
        }
    }

    protected void printAxes(AdhocDataStrategy strategy, TreeNode rowAxis, TreeNode columnAxis) {
        log.debug("Columns tree");
        printTree(strategy.getSourceType(), columnAxis, COLUMN_AXIS);
        log.debug("Rows tree");
        printTree(strategy.getSourceType(), rowAxis, ROW_AXIS);
    }

    @Override
    protected void commonViewModelInit(boolean oldModelExists) throws Exception {
        // Runs the superclass setup first, then adds the crosstab-specific settings to the same
        // view model.
        super.commonViewModelInit(oldModelExists);
        AdhocUnifiedState state = (AdhocUnifiedState) getState();

        CrosstabBaseViewModel crosstabBaseViewModel = (CrosstabBaseViewModel) getViewModel();

        // Pass the hide empty rows setting of the state on to the view model
        crosstabBaseViewModel.setHideEmptyRows(state.getHideEmptyRowsString());
        crosstabBaseViewModel.setCategorizerMap(getAdhocEngine().getCategorizerFactory().getTypeMap());


    }
}
