/*
 * Compiles queries into CompiledClassicQuery objects, which hold the strategy and call back into
 * it for data, fields and aggregate names. getWorkingDataSet runs the adhoc JR dataset with the
 * query's report parameters, after the data source service has added its values. It then checks
 * the row limit, applies the base state and the query's sort order, and calls cleanUp() last.
 * getRuntimeDataSet adds the query's groups to that data set, and getDimensionDataSet sets up
 * measures and axes on its dimension data set. Filter, field value and sub-filter calls return
 * null or false, or do nothing.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.JRDataSourceFactory;
import com.brirenex.commons.datarator.jr.QueryInterceptor;
import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.query.AbstractQuery;
import com.brirenex.ji.adhoc.query.AdhocMultiAxisQuery;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.filterMappers.SubFilterMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;

/**
 * Builds the working data set straight from the adhoc dataset, with no grouped query; aggregate
 * field names are the plain column names.
 */
public class ClassicDataStrategy extends BaseDataStrategy {

    @Override
    public boolean isValid() {
        // There is no condition to check, so this strategy reports itself usable in every case.
        return true;
    }

    @Override
    public CompiledQuery compile(Query query) throws Exception {
        // Passes no report parameters and the strategy's own wrap setting; the three-argument
        // overload then compiles at once.
        return compile(query, null, isWrap());
    }

    @Override
    public CompiledQuery compile(Query query, Map<String, Object> reportParameters) throws Exception {
        return compile(query, reportParameters, isWrap());
    }

    @Override
    public CompiledQuery compile(Query query, Map<String, Object> reportParameters, boolean wrap) throws Exception {
        // compileNow is always true on this path; the four-argument overload below is the only one
        // that lets the caller choose.
        return new CompiledClassicQuery(query, this, reportParameters, wrap, true);
    }

    @Override
    public CompiledQuery compile(Query query, boolean wrap, boolean compileNow) throws Exception {
        // No report parameters are passed here, unlike the overloads above that accept them.
        return new CompiledClassicQuery(query, this, null, wrap, compileNow);
    }

    @Override
    public WorkingDataSet getWorkingDataSet(boolean includeFieldMgtOps, CompiledQuery cq) throws Exception {
        // includeFieldMgtOps is ignored, so both overloads return the same working data set.
        return getWorkingDataSet(cq);
    }

    @Override
    public WorkingDataSet getWorkingDataSet(CompiledQuery cq) throws Exception {
        // Runs before the report parameters are passed to createDataSet below.
        initParameters(cq);
        // The topic's data source puts its connection into the parameters the query runs with.
        Map<String, Object> reportParameters = new HashMap<String, Object>(cq.getReportParameters());
        // Assigns the strategy's field, not a local. The parameters were copied into a new map
        // above, so the values set here never reach the compiled query's own map. With no service,
        // the copy runs unchanged.
        dataSourceService = getAdhocData().getDataSourceService();
        if (dataSourceService != null) {
            dataSourceService.setReportParameterValues(reportParameters);
        }

        try {
            JRDataset jrDataset = getAdhocData().getDataset();
            // Built from the same dataset and the enriched parameters, so the interceptor sees
            // exactly what createDataSet receives.
            QueryInterceptor qiInstance = initQueryInterceptor(jrDataset, reportParameters);
            CacheableDataSet ds = JRDataSourceFactory
                    .createDataSet(jrDataset, reportParameters, qiInstance);

            // The result comes from the engine's data set cache, so other callers can hold the same
            // instance.
            WorkingDataSet wds = getAdhocEngine().getDataSetCache().getWorkingDataSet(ds, null, null);

            // Checked before any state is applied. getMaxQueryRows() asks for one row over the limit:
            // a limit of 1000 fetches up to 1001 rows, and a 1001st row means the limit was exceeded.
            checkMaxRows(wds);

            // Sorting is added only after the row check has passed, so a data set over the limit
            // never gets the query's state.
            applyStateToWorkingDataSet(wds, cq.getExecutionQuery());

            // Because of the finally block, cleanUp() has already run by the time the caller
            // receives wds.
            return wds;
        } finally {
            // In a finally block, so cleanUp() runs even when a step above throws.
            cleanUp();
        }
    }

    @Override
    protected void applyStateToWorkingDataSet(WorkingDataSet wds, Query executionQuery) throws Exception {

        // Base class state goes first; the sort orders below are added on top of it.
        super.applyStateToWorkingDataSet(wds, executionQuery);

        // With no query, only the base class state is applied and no sort order is added.
        if (executionQuery != null) {
            // The execution query must be an AbstractQuery, or this cast throws
            // ClassCastException. Sort orders are added in the order the query lists them.
            for (AdhocTableSortField f : ((AbstractQuery) executionQuery).getSortFields()) {
                wds.addSortOrder(f.getFieldName(), f.isAscending());
            }
        }

    }

    public String getAggregateFieldName(AdhocColumn measure) {
        // No grouped query runs, so a measure's values sit in the column with its own name; a
        // measure named "sales" maps to field "sales".
        return measure.getName();
    }

    public String getAggregateFieldName(AdhocColumn measure, CompiledQuery cq) {
        // cq is ignored; every compiled query gets the same name.
        return getAggregateFieldName(measure);
    }

    public String[] getAggregateFieldNames(AdhocColumn measure) {
        // A one-element array holding the same name that getAggregateFieldName returns.
        return new String[]{measure.getName()};
    }

    public String[] getAggregateFieldNames(AdhocColumn measure, CompiledQuery cq) {
        return getAggregateFieldNames(measure);
    }

    public boolean isDoGroupQuery() {
        // Also returned by CompiledClassicQuery.isDoGroupQuery, so every compiled classic query
        // reports no grouping.
        return false;
    }

    /**
     * return the function applied by the query if any.
     *
     * @param measure
     * @return function type
     */
    public String getAggregateFunction(AdhocColumn measure) {
        // getFunctionOrDefault supplies a value when the measure sets no function.
        return measure.getFunctionOrDefault();
    }

    public String getAggregateFunction(AdhocColumn measure, CompiledQuery cq) {
        return getAggregateFunction(measure);
    }

    @Override
    public DataSet getRuntimeDataSet(CompiledQuery cq) throws Exception {
        // Runs the full path of getWorkingDataSet, including parameter set-up, the row check and
        // sorting, before any groups are added.
        WorkingDataSet wds = getWorkingDataSet(cq);

        // wds is a shared cached copy, so be a good boy and make
        // sure groups get cleaned up
        applyAllGroups(wds, cq);

        return wds;
    }

    /**
     * Groups the working data set by the query's groups, in order; no aggregates are added.
     */
    protected void applyAllGroups(WorkingDataSet wds, CompiledQuery cq) {
        // Requires an AbstractQuery execution query. Groups are added in the query's order, each
        // with the flag true.
        for (AdhocGroup group : ((AbstractQuery) cq.getExecutionQuery()).getGroups()) {
            wds.addGroup(group.getName(), true);
        }
    }

    /**
     * The crosstab of the working data set: the measures of the query, then its row and column
     * levels; without useFullDataSet the query's row limit applies.
     */
    @Override
    public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet, CompiledQuery cq, boolean displayFieldNames) throws Exception {
        // Measures and axes are set on the object the working data set hands back, which is then
        // returned.
        DimensionDataSetImpl dds = wds.getDimensionDataSet();
        // The execution query must be an AdhocMultiAxisQuery, or this cast throws.
        AdhocMultiAxisQuery query = (AdhocMultiAxisQuery) cq.getExecutionQuery();
        // Integer.MAX_VALUE gives no practical limit. Otherwise a query returning at most 200 rows
        // caps the crosstab at 200.
        dds.setMaxRows(useFullDataSet ? Integer.MAX_VALUE : query.getMaxReturnedRows());
        dds.setHideAllForSingleMember(query.isHideAllForSingleMember());
        // Only MEASURE mappings are added here; the row and column levels come from initAxis
        // below.
        for (AdhocDDSField field : getDimensionDataSetMapping(cq).values()) {
            if (field.getMappingType() == AdhocDDSField.MappingType.MEASURE) {
                dds.addMeasure(field.getName(), field.getExpression(), field.getType(), field.getFirstLevelExpression(), field.getAggregateFirstLevelFunction());
                // With displayFieldNames true, the measure shows its field reference instead of
                // its display label.
                dds.getMeasure(field.getName()).setDisplay(displayFieldNames ? field.getFieldReference() : field.getDisplay());
            }
        }
        dds.setDiscriminatorKey(getDiscriminatorKeyForNonAggregatedField(cq));
        // The row axis is set up before the column axis.
        dds.initAxis(query.getRowAxis());
        dds.initAxis(query.getColumnAxis());
        return dds;
    }

    protected int getMaxQueryRows(CompiledQuery cq) {
        // cq is ignored, so every compiled query shares the same limit.
        return getMaxQueryRows();
    }

    protected int getMaxQueryRows() {
        int queryGovernorMaxRows = getSlConfig().getMaxResultSetRows();

        /* add 1 to allow us to detect when we've gone over it */
        return queryGovernorMaxRows + 1;
    }


    public String getQueryText() throws Exception {
        // Comes from the topic data, not from the compiled query, so every query returns the same
        // text.
        return getAdhocTopicData().getQueryText();
    }

    public List<AdhocField> getFieldList() throws Exception {
        return getAdhocData().getFieldList();
    }

    public List<AdhocField> getFieldList(CompiledQuery cq) throws Exception {
        // cq is ignored; the list is the adhoc data's field list.
        return getFieldList();
    }

    public String getQueryLanguage() {
        return getAdhocTopicData().getQueryLanguage();
    }

    /**
     * The filter, field value and sub-filter methods below return null or do nothing, so callers
     * must accept null.
     */
    public Expression getFilter() {
        return null;
    }

    /**
     * The expression is discarded, so getFilter still returns null afterwards.
     */
    public void setFilter(Expression expression) {

    }

    public ExpressionEvaluator getExpressionEvaluator() {
        return null;
    }

    public List<Object> getFieldValues(String fieldName) {
        return null;
    }

    public List<Object> getFieldValues(String fieldName, int maxNumber, Expression filterExpression) {
        return null;
    }

    public List<Object> getFieldValues(String fieldName, int maxNumber, Expression filterExpression, Map<String, Object> reportParameters) {
        // reportParameters are dropped, and the three-argument overload returns null.
        return getFieldValues(fieldName, maxNumber, filterExpression);
    }

    public Query getValueQuery(String fieldName, Map<String, Object> reportParameters) throws Exception {
        // The report parameters are dropped before delegating to the single-argument overload.
        return getValueQuery(fieldName);
    }

    public String getValueQueryText(Query valueQuery) {
        return null;
    }

    public Map<String, List<SubFilter>> getFiltersByDimension(AdhocState state) {
        return null;
    }

    public boolean canPushDownFilter(SubFilter.Source source) {
        // Returns false for every source, so no sub-filter is pushed down by this strategy.
        return false;
    }

    public void resetSubFilters() {
    }

    public void initSubFilterList() {
    }

    public List<SubFilterMapper> initSubFilterMappers() throws Exception {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    /**
     * Compiled query for the classic strategy. Every call delegates to ClassicDataStrategy, passing
     * this query.
     */
    public static class CompiledClassicQuery extends AbstractCompiledQuery {

        public CompiledClassicQuery(Query executionQuery, ClassicDataStrategy strategy, Map<String, Object> reportParameters, boolean wrap, boolean compileNow) {
            // The constructor accepts only a ClassicDataStrategy, so the casts of strategy in the
            // methods below hold.
            super(executionQuery, strategy, reportParameters, wrap, compileNow);
        }

        @Override
        public WorkingDataSet getWorkingDataSet() throws Exception {
            return ((ClassicDataStrategy) strategy).getWorkingDataSet(this);
        }

        @Override
        public DataSet getRuntimeDataSet() throws Exception {
            return ((ClassicDataStrategy) strategy).getRuntimeDataSet(this);
        }

        @Override
        public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet, boolean displayFieldNames) throws Exception {
            return ((ClassicDataStrategy) strategy).getDimensionDataSet(wds, useFullDataSet, this, displayFieldNames);
        }

        @Override
        public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet) throws Exception {
            // Goes to the strategy's three-argument overload, not to the display-aware method
            // defined above.
            return ((ClassicDataStrategy) strategy).getDimensionDataSet(wds, useFullDataSet, this);
        }

        @Override
        public String getQueryText() throws Exception {
            return ((ClassicDataStrategy) strategy).getQueryText();
        }

        @Override
        public String getQueryText(boolean withParams) throws Exception {
            // withParams is ignored; the text never includes parameter values.
            return getQueryText();
        }

        @Override
        public List<AdhocField> getFieldList() throws Exception {
            return ((ClassicDataStrategy) strategy).getFieldList(this);
        }

        @Override
        public String getQueryNativeString() {
            // The same topic query text that getQueryText returns, read directly from the topic
            // data.
            return ((ClassicDataStrategy) strategy).getAdhocTopicData().getQueryText();
        }

        @Override
        public Map<String, AdhocDDSField> getDimensionDataSetMapping() {
            return ((ClassicDataStrategy) strategy).getDimensionDataSetMapping(this);
        }

        @Override
        public AdhocField getAggregatedField(AdhocColumn measure) throws Exception {
            return ((ClassicDataStrategy) strategy).getAggregatedField(this, measure);
        }

        @Override
        public String getAggregateFunction(AdhocColumn measure) {
            return ((ClassicDataStrategy) strategy).getAggregateFunction(measure, this);
        }

        @Override
        public AdhocField getFieldForName(String name) throws Exception {
            return ((ClassicDataStrategy) strategy).getFieldForName(this, name);
        }

        @Override
        public List<AdhocField> getUnrolledFieldList() throws Exception {
            return ((ClassicDataStrategy) strategy).getUnrolledFieldList(this);
        }

        @Override
        public ExpressionEvaluator getExpressionEvaluator() throws Exception {
            // The strategy returns null here, so callers receive no evaluator.
            return ((ClassicDataStrategy) strategy).getExpressionEvaluator();
        }

        @Override
        public String[] getAggregateFieldNames(AdhocColumn measure) throws Exception {
            // Yields the measure's own name as the single entry, whatever this query holds.
            return ((ClassicDataStrategy) strategy).getAggregateFieldNames(measure, this);
        }

        @Override
        public String getAggregateFieldName(AdhocColumn measure) throws Exception {
            return ((ClassicDataStrategy) strategy).getAggregateFieldName(measure, this);
        }

        @Override
        public boolean isDoGroupQuery() {
            return ((ClassicDataStrategy) strategy).isDoGroupQuery();
        }
    }
}
