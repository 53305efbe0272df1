package com.brirenex.ji.adhoc.presenter;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionJSONConverter;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.Olap4jDimensionMember;
import com.brirenex.commons.dimengine.Olap4jTreeNode;
import com.brirenex.commons.dimengine.RangeDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.formatting.AdhocCategorizationFormatter;
import com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.jasperserver.api.common.domain.ValidationError;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.MDXDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.view.CrosstabBaseViewModel;
import com.brirenex.ji.adhoc.DynamicFilterObject;
import com.brirenex.ji.adhoc.ViewModel;
import com.brirenex.ji.adhoc_engine.appquery.converter.AxisTransformerPathConverter;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session Engine to handle the Interactive Crosstab View
 */
public abstract class InteractiveCrosstabBaseEngine extends InteractiveDataLayoutEngine {

    private AdhocCategorizationFormatter formatter;
    protected AxisTransformerPathConverter axisTransformerPathConverter;

    public static final int ROW_AXIS = 0;
    public static final int COLUMN_AXIS = 1;

    private CategorizationFormatFactory formatterFactory;

    protected BitSet columnTreeLevelSliceable;
    protected BitSet rowTreeLevelSliceable;


    protected class DimensionDataSetInitializer {
        private boolean isRuntime = false;
        private DimensionDataSet dds = null;
        private boolean queryHasMeasures;
        private Query queryInput;
        public DimensionDataSetInitializer(CrosstabBaseViewModel uiObject) {
            this(uiObject, false);
        }
        public DimensionDataSetInitializer(CrosstabBaseViewModel uiObject, boolean isRuntime) {
            this.isRuntime = isRuntime;
        }
        public DimensionDataSet getDds() {
            return dds;
        }

        public boolean doesQueryHasMeasures() {
            return queryHasMeasures;
        }


        public void init() throws Exception{
            queryInput = createStateAdapter((AdhocUnifiedState)getState(), getStrategy()).toAdhocQuery();
            AdhocDataStrategy.QueryStatus queryStatus = null;
            try {
                queryStatus = getStrategy().isValidQuery(queryInput);
                // Only these four statuses count as a valid query. Every other status marks the
                // state invalid before throwing, so the flag is set even though init fails.
                boolean invalidQuery = !queryStatus.equals(AdhocDataStrategy.QueryStatus.OK)
                        && !queryStatus.equals(AdhocDataStrategy.QueryStatus.EMPTY)
                        && !queryStatus.equals(AdhocDataStrategy.QueryStatus.MISSING_MEASURE_DIMENSION)
                        && !queryStatus.equals(AdhocDataStrategy.QueryStatus.MISSING_COLUMN_AXIS);
                // This is set before the throw so the state records the result either way.
                state.setQueryValid(!invalidQuery);
                if (invalidQuery){
                    throw new Exception("Invalid ExecutionQuery. QueryStatus=" + queryStatus.toString());
                }
            } catch(QueryValidationException e){
                log.debug(e.getMessage(), e);
                state.setQueryValid(false);

                boolean hasUndeclaredVariable = false;
                for (Object o : e.getErrors().getErrors()) {
                    if (o instanceof ValidationError){
                        ValidationError error = (ValidationError) o;
                        String errorCode = error.getErrorCode();
                        if (errorCode.equals("expression.has.undeclared.variable")){
                            hasUndeclaredVariable = true;
                        }
                    }
                }
                // A validation failure is tolerated only when one of its errors is an undeclared
                // variable and the field manager still has unresolved dependent references. In
                // that case init returns with the query marked invalid, no data set, no query
                // status on the view model and no compiled query. Any other validation failure is
                // rethrown.
                if (!hasUndeclaredVariable || !RefSets.hasUnresolved(getState().getFieldManager().getDependentReferences())) {
                    throw e;
                }
                return;
            }

            getViewModel().setQueryStatus(queryStatus.toString());
            // This stays true unless the data set itself reports a missing measure dimension.
            queryHasMeasures = true;
            // The dimension data set is built only for an OK status. EMPTY,
            // MISSING_MEASURE_DIMENSION and MISSING_COLUMN_AXIS leave dds null but still get a
            // compiled query below.
            if (queryStatus.equals(AdhocDataStrategy.QueryStatus.OK)){


                dds = initDimensionDataSet(getViewModel().isShowingFullData());

                // A null data set is expected when the state uses no data set or has unresolved
                // references. Init then stops without compiling the query.
                if (dds == null && (getState().usingNoDataSet() || RefSets.hasUnresolved(getState().getDependentReferences()))) {
                    return;
                }
                DimensionDataSet.Status ddsStatus = dds.getStatus();
                // An empty result axis is reported through the view model status, and dds is
                // dropped so callers see no data.
                if (ddsStatus.equals(DimensionDataSet.Status.EMPTY_RESULT_AXIS)) {
                    getViewModel().setQueryStatus(AdhocDataStrategy.QueryStatus.EMPTY_RESULT_AXIS.toString());
                    dds = null;
                } else if (ddsStatus.equals(DimensionDataSet.Status.MISSING_MEASURE_DIMENSION)) {
                    queryHasMeasures = false;
                }
            }
            // The query is compiled here only if none is already cached. An existing compiled
            // query is kept as is.
            CompiledQuery compiledQuery = getCompiledQuery();
            if (compiledQuery == null) {
                CompiledQuery cq = getStrategy().compile(queryInput);
                setCompiledQuery(cq, null);
            }
        }

        protected DimensionDataSet initDimensionDataSet(boolean useFullData) throws Exception {
            // A null working data set makes this return null before any compiled query is read.
            WorkingDataSet wds = initWorkingDataSet(isRuntime);
            if (wds == null) {
                return null;
            }
            CompiledQuery cq = getCompiledQuery();
            DimensionDataSet dds = cq.getDimensionDataSet(wds, useFullData);
            if (dds != null) { //can only get the map of measure display names AFTER the DDS has been created.
                dds.setMeasureDisplayNames(makeMeasureLabelsMap(((AdhocUnifiedState) state).getMeasures()));
                //save the AxisTransformations in the state
                ((AdhocUnifiedState) state).getCrosstabState().initAxisTransformations();
            }

            return dds;
        }

        /**
         * The map keeps measure order and is keyed by measure name, so a repeated name keeps the
         * label of its last occurrence.
         */
        private Map<String, String> makeMeasureLabelsMap(List<AdhocColumn> measures) {
            Map<String, String> map = new LinkedHashMap<>();
            for (AdhocColumn m : measures) {
                String display = getAdHocFormattingService().formatLabel(m, getLocale());
                map.put(m.getName(), display);
            }
            return map;
        }
    }

    /**
     * grab the label from the dimension member.
     * check to see if a categorizer was attached to the member
     * first, and if there is one, then display label based on the categorizer mask
     * and TimeZone
     *
     * @param sourceType the source type, used for the totals label
     * @param node  the tree node to label
     * @param axis the axis of the node
     * @return a string label
     */
    protected String getLabelForHTML(AdhocDataStrategy.SourceType sourceType, TreeNode node, int axis) {
        DimensionMember dm = node.getMember();

        // ALL and EMPTY_PLACEHOLDER members both show the totals label. A RANGE member that is not
        // a RangeDimensionMember falls through to the generic handling below.
        switch (dm.getDimensionMemberType()) {
            case ALL:
            case EMPTY_PLACEHOLDER:
                return getTotalsLabel(sourceType);
            case OTHER:
                return getMessages().getMessage("ADH_231_OTHER", null, locale);
            case RANGE:
                if (dm instanceof RangeDimensionMember) {
                    RangeDimensionMember rangeMember = (RangeDimensionMember) dm;
                    return  getFormatter().formatByCategorizerAndMask(rangeMember.getStart(), rangeMember.getCategorizer(), getMask(axis, node));
                }
                break;
        }

        Categorizer categorizer = dm.getCategorizer();

        // When a member has no value, its name is used and any categorizer is ignored.
        if(dm.getValue() == null) {
            return  node.getMember().getName();
        }

        if (categorizer == null) {
            return dm.getLabel(getFormatter());
        } else {
            return getFormatter().formatByCategorizerAndMask(dm.getValue(), dm.getCategorizer(), getMask(axis, node));
        }
    }

    protected String getMask(int axis, TreeNode node) {
        //get the mask from the adhoc query
        if (node == null ||
                node.getPath() == null ||
                node.getPath().size() == 0) {
            return null;
        } else {
            // The state stores its axes in the opposite order to these constants, so a row-axis
            // node reads its mask from state axis 1 and a column-axis node from state axis 0.
            int axisNumberInState = axis == ROW_AXIS ? COLUMN_AXIS : ROW_AXIS;
            AdhocQueryAxis axisFromState = getUnifiedState().getCrosstabState().getAxes().get(axisNumberInState);
            // The path length selects the dimension: a node whose path holds two members gets its
            // mask from dimension index 1 of that axis.
            AdhocQueryDimension queryDim = axisFromState.getDimensions().get(node.getPath().size() - 1);
            return queryDim.getMask();
        }
    }

    protected String getTotalsLabel(AdhocDataStrategy.SourceType sourceType) {
        switch (sourceType) {
            case TABULAR:
                return getMessages().getMessage("ADH_231_TOTALS", null, locale);
            case OLAP:
                return getMessages().getMessage("ADH_231_ALL", null, locale);
        }
        // Only TABULAR and OLAP sources have a totals label; any other source type fails here.
        throw new RuntimeException("Unhandled source type " + sourceType);
    }

    /**
     * iterate over the column queryDimensions and generate the AdhocQueryDimension level structure.
     *
     * @param state the current state
     * @param axis  the crosstab state holding the column queryDimensions
     * @param model the view model
     * @param dds the column dimension data set
     * @return list of dimension indexes used for column dimensions that have a visible level
     * @throws Exception -
     */
    protected BitSet generateColumnLevels(AdhocUnifiedState state, CrosstabStateDelegate axis, CrosstabBaseViewModel model, DimensionDataSet dds) throws Exception {
        BitSet columnTreeLevelShown = new BitSet();
        columnTreeLevelSliceable = new BitSet();
        if (axis.getColumnGroups().size() == 0) {
            //Adhoc requires at least one groups.
            model.addColumnLevel(model.newNullCrosstabLevel());
            columnTreeLevelShown.set(0);
        } else {
            // Tree level 0 is the root and is not counted here; bit 0 is set only when the axis
            // has no groups. Hidden levels still advance treeLevelIndex, so each bit matches the
            // tree depth. For example, with column dimensions of depth 1 and 0, the first
            // dimension covers tree levels 1 and 2 and the second covers level 3.
            int treeLevelIndex = 1;
            for (int dimIndex = 0; dimIndex < axis.getColumnAxis().getDimensions().size(); dimIndex++) {
                AdhocQueryDimension dim = axis.getColumnAxis().getDimensions().get(dimIndex);
                List<AdhocColumn> measures = null;
                if (dim.isMeasureDimension()) {
                    measures = state.getMeasures();
                    model.setMeasureDimensionIndex(dimIndex);
                    // This is the number of column levels added before this dimension, which is
                    // the position of its first measure level.
                    model.setFirstMeasureIndex(model.getColumnLevels().size());
                    model.setMeasureDimensionInColumns(true);
                }
                createViewDimension(model, dim, measures, false);
                if (dds != null) {
                    int dimensionDepth = dds.getDimensionDepth(AxisName.COLUMNS, dimIndex);
                    // dimensionDepth is inclusive, so a depth of 2 walks three levels of the
                    // selected hierarchy.
                    for (int levelIndex = 0; levelIndex <= dimensionDepth; levelIndex++) {
                        AdhocQueryLevel level = dim.getLevelsForSelectedHierarchy().get(levelIndex);
                        if (log.isDebugEnabled()) {
                            log.debug("column dim " + dimIndex + "(" + dim.getName() + ")");
                            log.debug("  level " + levelIndex + " (" + level.getName() + ") visible = " + level.isVisible());
                            log.debug("  tree level = " + treeLevelIndex);
                        }
                        if (level.isVisible()) {
                            // Re-bucketing is offered only when more than two categorizers exist
                            // for the level's type.
                            boolean canReBucket = getAdhocEngine().getCategorizerFactory().getAvailableCategorizers(level.getType()).size() > 2;
                            String catName = getQueryLevelCategorizerOrDefault(level);
                            model.addColumnLevel(model.new CrosstabLevel(level, dim.getName(), canReBucket, level.isIncludeAll(), catName));
                            columnTreeLevelShown.set(treeLevelIndex);
                            boolean isOLAP = "olap_crosstab".equals(model.getViewType());
                            // A level can be sliced only if it is not the All level and not part
                            // of the measure dimension. In an OLAP crosstab, it must also belong
                            // to the first dimension on the axis.
                            boolean sliceable = (dimIndex == 0 || !isOLAP) && !level.isAll() && measures == null;
                            columnTreeLevelSliceable.set(treeLevelIndex, sliceable);
                            if (log.isDebugEnabled()) {
                                log.debug("  is " + (level.isVisible()? "   " : "NOT") + " Visible");
                                log.debug("  is " + (sliceable ? "   " : "NOT") + " sliceable");
                                log.debug("  is " + (level.isExpanded() ? "" : "NOT") + " expanded.");
                            }
                    }
                        treeLevelIndex += 1;
                    }

                }
            }
        }
        return columnTreeLevelShown;
    }

    protected void createViewDimension(CrosstabBaseViewModel crosstabViewModel, AdhocQueryDimension dim, List<AdhocColumn> measures, boolean isRow) {
        if (measures != null) {
            // The measures are set as members of the first level of the clone, not of the
            // dimension passed in.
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
     * iterate over the row queryDimensions and generate the AdhocQueryDimension level structure.
     *
     * @param state the current state
     * @param axis  the crosstab state holding the row dimensions
     * @param model the view model
     * @param dds the row dimension data set
     * @return list of dimension indexes used for row dimensions that have a visible level
     * @throws Exception -
     */
    protected BitSet generateRowLevels(AdhocUnifiedState state, CrosstabStateDelegate axis, CrosstabBaseViewModel model, DimensionDataSet dds) throws Exception {
        BitSet rowTreeLevelShown = new BitSet();
        rowTreeLevelSliceable = new BitSet();
        if (state.getCrosstabState().getRowGroups().size() == 0) {
            model.addRowLevel(model.newNullCrosstabLevel());
            rowTreeLevelShown.set(0);
        } else {
            // Row levels are numbered the same way as column levels: tree level 0 is the root, and
            // hidden levels still advance the index.
            int treeLevelIndex = 1;
            for (int dimIndex = 0; dimIndex < axis.getRowAxis().getDimensions().size(); dimIndex++) {
                AdhocQueryDimension dim = axis.getRowAxis().getDimensions().get(dimIndex);
                List<AdhocColumn> measures = null;
                if (dim.isMeasureDimension()) {
                    measures = state.getMeasures();
                    model.setMeasureDimensionIndex(dimIndex);
                    // This is the number of row levels added before this dimension, which is where
                    // its measures start.
                    model.setFirstMeasureIndex(model.getRowLevels().size());
                    model.setMeasureDimensionInColumns(false);
                }
                createViewDimension(model, dim, measures, true);
                if (dds != null) {
                    int dimensionDepth = dds.getDimensionDepth(AxisName.ROWS, dimIndex);
                    for (int levelIndex = 0; levelIndex <= dimensionDepth; levelIndex++) {
                        AdhocQueryLevel level = dim.getLevelsForSelectedHierarchy().get(levelIndex);
                        if (log.isDebugEnabled()) {
                            log.debug("row dim " + dimIndex + "(" + dim.getName() + ")");
                            log.debug("  level " + levelIndex + " (" + level.getName() + ") visible = " + level.isVisible());
                            log.debug("  tree level = " + treeLevelIndex);
                        }
                        if (level.isVisible()) {
                            boolean canReBucket = getAdhocEngine().getCategorizerFactory().getAvailableCategorizers(level.getType()).size() > 2;
                            String catName = getQueryLevelCategorizerOrDefault(level);
                            CrosstabBaseViewModel.CrosstabLevel viewLevel = model.new CrosstabLevel(level, dim.getName(), canReBucket, level.isIncludeAll(), catName);
                            model.addRowLevel(viewLevel);
                            rowTreeLevelShown.set(treeLevelIndex);
                            boolean isOLAP = "olap_crosstab".equals(model.getViewType());
                            // This follows the same slicing rule as columns: never the All level,
                            // never the measure dimension, and in OLAP only the first row
                            // dimension.
                            boolean sliceable = (dimIndex == 0 || !isOLAP) && !level.isAll() && measures == null;
                            rowTreeLevelSliceable.set(treeLevelIndex, sliceable);
                            if (log.isDebugEnabled()) {
                                log.debug("  is " + (level.isVisible()? "   " : "NOT") + " Visible");
                                log.debug("  is " + (sliceable ? "   " : "NOT") + " sliceable");
                            }
                        }
                        treeLevelIndex++;
                    }
                }
            }
        }
        return rowTreeLevelShown;
    }

    @Override
    public List<DynamicFilterObject> getExistingFilters(boolean draft, AdhocUnifiedState state) throws Exception {
        // Non-OLAP sources use the inherited filter listing.
        if (!getStrategy().isOLAP()) {
             return super.getExistingFilters(draft, state);
        }
        List<DynamicFilterObject> dynamicFilterObjects = new ArrayList<>();
        //get a list of all the minimized filter Ids so that this state can be reapplied post the refresh.
        Map<String, String> filterPodStates = state.getFilterPodStates();

        Map<String, String> filterPodOperatorStates = state.getFilterPodOperatorStates();

        ExpressionEvaluator evaluator = getStrategy().getAdhocData().getFieldExpressionEvaluator();
        ExpressionJSONConverter converter = new ExpressionJSONConverter(evaluator,
                getCalendarFormatProvider(), getServerTimeZoneProvider().getTimeZone() );

        //SubFilterList can have more than one subfilter, so need to interate over
        List<SubFilter> filters = getStrategy().getSubFilterList(state, draft);

        // Each subfilter can expand into several filter objects, so all of them are collected.
        for (SubFilter subFilter : filters) {
            JSONObject jsonObject = converter.createJSONObject(subFilter.getExpression(evaluator));
            dynamicFilterObjects.addAll(getJSONForExpression(jsonObject, subFilter));
        }

        for (DynamicFilterObject obj : dynamicFilterObjects) {
            // Only the presence of the id in these maps matters; the stored values are not read.
            obj.setFilterPodMinimized(filterPodStates.containsKey(obj.getId()));
            obj.setFilterOperatorDisplayed(filterPodOperatorStates.containsKey(obj.getId()));
        }

        return dynamicFilterObjects;
    }

    protected String getQueryLevelCategorizerOrDefault(AdhocQueryLevel level) {
        String catName = level.getCategorizerName();
        if(catName == null && !level.isMeasuresLevel()){
            Categorizer cat = getAdhocEngine().getCategorizerFactory().getCategorizer(level.getType(), null);
            if (cat != null){
                catName = cat.getName();
            }
        }
        return catName;
    }

/**
     * For subArtifact filters in OLAP, difference in how the structure of the JSON syntax is for comparison operators,is for and inOperator
     * compared to the SQL Syntax. In case of SQL, we have OP1 BINARY-OP OP2. However, for MDX we have little different syntax.
     * For in and not in operators, the syntax looks like : [Date].[Date].&[1.2009200092E+9_s]]+&[1.2009200141E+9_s]]
     * For non comparison operators, there is no OP2.
     *
     * @param operatorName the operator name
     * @param operands the operands of the expression
     * @return the right hand operands
     */
    @Override
    protected List<JSONObject> getOperandsList(String operatorName, JSONArray operands) throws Exception {
        // Non-OLAP sources keep the inherited operand handling.
        if (!getStrategy().isOLAP()) {
             return super.getOperandsList(operatorName, operands);
        }
    	List<JSONObject> rOperands = new ArrayList<JSONObject>();
    	//Non Comparison operators does not have a R-Operand
    	if(!operatorName.equalsIgnoreCase("isAnyValue")) {
    		 rOperands.add(operands.getJSONObject(1));

    	 }

    	return rOperands;
    }


    /**
     * The difference between the MDX and SQL is that in MDX, we don't need to worry about the datatype of the value. That is handled
     * into the MDX query by the MDX engine. However, it is importance that we create a operand as string only.
     * Internally the date type still needs to be set in order to display the expresstion correctly as well if we have to edit.
     *
     */
    @Override
    protected DynamicFilterObject createFilterObject(JSONObject lOperand,
                                                     List<JSONObject> rOperands,
                                                     String operatorType,
                                                     String operatorName,
                                                     SubFilter subFilter,
                                                     List<String> values) throws Exception {
        // Non-OLAP sources keep the inherited filter object creation.
        if (!getStrategy().isOLAP()) {
             return super.createFilterObject(lOperand, rOperands, operatorType, operatorName, subFilter, values);
        }

        DynamicFilterObject filterObject = new DynamicFilterObject();

        filterObject.setOperatorName(operatorName);
        filterObject.setOperatorType(operatorType);
        filterObject.setFilterLetter(subFilter.getLetter());

        String fieldLabel = lOperand.getString("name");
        String fieldType = lOperand.getString("type");
        String fieldDataType = lOperand.getString("dataType");

        // this should be a field
        AdhocState state = getState();
        // If the state does not know the field, getAdhocField is tried next. If both fail, the raw
        // field name is used as the label.
        AdhocField field = state.findField(fieldLabel);
        if (field == null) {
            field = getAdhocField(fieldLabel);
        }

        if (field != null) {
            filterObject.setLabel(field.getDisplay());
        } else {
            filterObject.setLabel(fieldLabel);
        }

        //for comparison operators we can have rOperands and based on the value of the type
        // we need to create the filter object. For non comarison operators there is no rOperands
        JSONObject rOperand = !rOperands.isEmpty()?rOperands.get(0):null;
        // Operators without a right operand add no values and leave the filter type unset.
        if (rOperand!=null) {
	        String type = rOperand.getString("type");
	
	        // A list operand carries its items as a JSON array serialized into the "value" string,
	        // so it is parsed again here.
	        if(type.equalsIgnoreCase("list")){
	            // expect the array of operands
	            JSONArray arrayOfValues = new JSONArray(rOperand.getString("value"));

	            for (int index = 0; index < arrayOfValues.length(); index++) {
	                JSONObject value = arrayOfValues.getJSONObject(index);
	                // Variables contribute their name. Literals contribute their value text.
	                if(value.getString("type").equals("variable")){
	                	values.add(value.getString("name"));
	                } else {
	                    //checking to see if there is a conflict with non english type decimal seperator and the one used by server.
                        //if the above is true then locale chage the string from , to . To make it consistent for display in the UI
                        if(getDecimalFormatSymbol().equalsIgnoreCase(",") && isNumericType(value)) {
                            values.add(value.getString("value").replace(",","."));
                        } else {
                            values.add(value.getString("value"));
                        }
	                }
	            }
	        } else if(type.equalsIgnoreCase("variable")){
	        	String rhs = rOperand.getString("name");
	            values.add(rhs);
	        } else {
	            // Only list and variable right operands are supported; any other type aborts
	            // building this filter.
	            throw new IllegalArgumentException("unexpected type '" + type + "'");
	        }
	        filterObject.setFilterType(type);
        }
        //for MDX, we don't need to worry about the type of field. Expression parser will work that out
        MDXExpressionEvaluator eval = ((MDXDataStrategy)getStrategy()).getExpressionEvaluator();
        // The field name must parse to an MDX variable whose field is an AdhocLevel, because both
        // casts depend on it.
        MDXVariable levelVar = (MDXVariable) eval.parseExpression(fieldLabel);
        AdhocLevel level = (AdhocLevel) levelVar.getField();

        Expression valueFilter = null;
        SubFilter cascadeSource = subFilter.getCascadeFrom();
        // A cascading filter restricts the counted members by the expression of the filter it
        // cascades from.
        if (cascadeSource != null) {
            valueFilter = cascadeSource.getExpression(eval);
        }

        //Check whether the filter has more values than the max filter value limit
        List<Expression> memberExpressionList = getStrategy().getMemberExpressionList(fieldLabel, 0, valueFilter);
        // The limit is exceeded only when the member count is strictly greater than the maximum; a
        // count equal to the limit is allowed.
        filterObject.setHitMaxValues((memberExpressionList.size() > getStrategy().getMaxFilterValues()));
        if (filterObject.isHitMaxValues()) {
           log.warn("exceeded max filter value limit of " +  getStrategy().getMaxFilterValues() + " for field " + fieldLabel);
        }

        //flag whether the first level of the hierarchy is the All level
        filterObject.setIsFirstLevelInHierarchyAll(level.getDimension().getLevels().get(0).isAll());

        filterObject.setName(fieldLabel);
        filterObject.setFilterLabelType(fieldType);
        filterObject.setValue(values);

        // give this filter object the GUID from the subfilter so we can track it later...
        filterObject.setId(subFilter.getId());
        filterObject.setEditable(subFilter.isEditable());
        filterObject.setFilterDataType(fieldDataType);
        filterObject.setExpressionAsString(subFilter.getExpressionString());
        return filterObject;
    }

    private String viewBeanName;
    /**
     * The view context defaults to the designer when none is set.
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

    /**
     * prepare the view model without any error checking, this method is the
     * same whether its Designer or Online environment
     */
    protected void createViewModel() {

        // The view bean name must be set before this is called, because the view model is looked
        // up by that name.
        this.viewModel = (ViewModel) getBeanFactory().getBean(getViewBeanName());
        viewModel.setViewContext(getViewContext());

    }

    protected abstract String getViewType(AdhocMetadata adhocMetadata);

    public abstract CrosstabBaseViewModel initViewModel(AdhocUnifiedState as, AdhocDataStrategy adhocData) throws Exception;


    /**
     * Logs the tree at debug level, each node labelled using getLabelForHTML.
     */
    protected void printTree(final AdhocDataStrategy.SourceType sourceType, TreeNode treeNode, final int axis) {
        if (treeNode != null) {
            log.debug("Display name(Level number) - Actual name/Dimension member type/Member class simple name");

            treeNode.walk(new TreeNode.TreeNodeVisitor() {
                public void visit(TreeNode node) {
                    String indent = "";
                    int level = node.getLevel();
                    // The indent grows by four spaces per tree level.
                    for (int i = 0; i < level; i++) {
                        indent += "    ";
                    }

                    String actualName = "ACTUAL_NAME_NOT_DEFINED";
                    if ((node.getMember() instanceof Olap4jDimensionMember)) {
                        Olap4jDimensionMember olap4jDimensionMember = (Olap4jDimensionMember) node.getMember();
                        // The actual name is shown only for OLAP members that have a non-empty
                        // one; all other members show the placeholder text.
                        if (olap4jDimensionMember.getActualName() != null && olap4jDimensionMember.getActualName().length() != 0) {
                            actualName = olap4jDimensionMember.getActualName();
                        }
                    }

                    // This labels the node through getLabelForHTML, so the log shows the same
                    // label as the rendered view.
                    log.debug(indent + getLabelForHTML(sourceType, node, axis) + "(" + level + ") - " +
                                        actualName +
                                        "/" + String.valueOf(node.getMember().getDimensionMemberType()) +
                                        "/" + node.getMember().getClass().getSimpleName());
                }
            });
        } else {
            log.debug("Tree node is null");
        }
    }


    protected void printAxes(AdhocDataStrategy strategy, TreeNode rowAxis, TreeNode columnAxis) {
        log.debug("Columns tree");
        // The column tree is logged before the row tree.
        printTree(strategy.getSourceType(), columnAxis, COLUMN_AXIS);
        log.debug("Rows tree");
        printTree(strategy.getSourceType(), rowAxis, ROW_AXIS);
    }

    @Override
    protected void commonViewModelInit(boolean oldModelExists) throws Exception {
        // Inherited initialization runs first, and the crosstab-specific settings are applied
        // afterwards.
        super.commonViewModelInit(oldModelExists);
        AdhocUnifiedState state = (AdhocUnifiedState)getState();
        CrosstabBaseViewModel crosstabBaseViewModel = getViewModel();
        crosstabBaseViewModel.setHideEmptyRows( state.getHideEmptyRowsString());
        crosstabBaseViewModel.setCategorizerMap(getAdhocEngine().getCategorizerFactory().getTypeMap());
    }

    /**
     * Will make a Adhoc Style path string based off the given tree-node path.
     * It must be overriden by subclasses if Absolute IDs are supported.
     * @param node the tree node
     * @return the path string
     */
    public String convertPathToAdhocFormat(TreeNode node) {
        if (node instanceof Olap4jTreeNode){
            return node.getPath().toString();
        }else{
            return node.getPath().toString();
        }
    }

    public CategorizationFormatFactory getFormatterFactory() {
        return formatterFactory;
    }

    public void setFormatterFactory(CategorizationFormatFactory formatterFactory) {
        this.formatterFactory = formatterFactory;
    }



    @Override
    public CrosstabBaseViewModel getViewModel(){
        return (CrosstabBaseViewModel)super.getViewModel();
    }


    protected AdhocCategorizationFormatter getFormatter() {
        // The formatter is created once on first use, with the locale and client time zone current
        // at that moment. Later changes to either do not reach it.
        if (formatter == null){
            formatter = formatterFactory.getAdhocCategorizationFormatter(locale, clientTimeZone);
        }
        return formatter;
    }

    public AxisTransformerPathConverter getAxisTransformerPathConverter() {
        return axisTransformerPathConverter;
    }

    public void setAxisTransformerPathConverter(AxisTransformerPathConverter axisTransformerPathConverter) {
        this.axisTransformerPathConverter = axisTransformerPathConverter;
    }
}
