package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.JRDataSourceFactory;
import com.brirenex.commons.datarator.jr.QueryInterceptor;
import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocTableSortField;

import java.util.List;

import net.sf.jasperreports.engine.JRDataset;

/**
 * Builds the working data set straight from the adhoc dataset, with no grouped query; aggregate
 * field names are the plain column names.
 */
public class ClassicDataStrategy extends BaseDataStrategy {

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public WorkingDataSet getWorkingDataSet() throws Exception {
        // Runs before getReportParameters() is passed to createDataSet below.
        initParameters();

        JRDataset jrDataset = getAdhocData().getDataset();
        QueryInterceptor qiInstance = initQueryInterceptor(jrDataset);
        CacheableDataSet ds = JRDataSourceFactory
                .createDataSet(jrDataset, getReportParameters(), qiInstance);

        // The result comes from the engine's data set cache, so other callers can hold the same
        // instance.
        WorkingDataSet wds = getAdhocEngine().getDataSetCache().getWorkingDataSet(ds);

        // Checked before any state is applied. getMaxQueryRows() asks for one row over the limit:
        // a limit of 1000 fetches up to 1001 rows, and a 1001st row means the limit was exceeded.
        checkMaxRows(wds);

        applyStateToWorkingDataSet(wds);

        // Not in a finally block, so an exception in the steps above skips cleanUp().
        cleanUp();

        return wds;
    }

    protected void applyStateToWorkingDataSet(WorkingDataSet wds) throws Exception {

        super.applyStateToWorkingDataSet(wds);

        // With no state, only the base class state is applied and no sort order is added.
        if (getState() != null) {
            for (AdhocTableSortField f : getState().getSortFields()) {
                wds.addSortOrder(f.getFieldName(), f.isAscending());
            }
        }

    }

    public String getAggregateFieldName(AdhocColumn measure) {
        return measure.getName();
    }

    public String[] getAggregateFieldNames(AdhocColumn measure) {
        return new String[]{measure.getName()};
    }

    public boolean isDoGroupQuery() {
        return false;
    }

    /**
     * return the function applied by the query if any.
     *
     * @param measure
     * @return function type
     */
    public String getAggregateFunction(AdhocColumn measure) {
        return measure.getFunctionOrDefault();
    }

    @Override
    public DataSet getRuntimeDataSet() throws Exception {
        WorkingDataSet wds = getWorkingDataSet();

        // wds is a shared cached copy, so be a good boy and make
        // sure groups get cleaned up
        applyAllGroups(wds, false);

        return wds;
    }


    protected int getMaxQueryRows() {
        int queryGovernorMaxRows = getSlConfig().getMaxResultSetRows();

        /* add 1 to allow us to detect when we've gone over it */
        return queryGovernorMaxRows + 1;
    }


    public String getQueryText() throws Exception {
        return getAdhocTopicData().getQueryText();
    }

    public List<AdhocField> getFieldList() throws Exception {
        return getAdhocData().getFieldList();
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

    public void resetSubFilters() {
    }

    public void initSubFilterList() {
    }

    @Override
    public List<SubFilterInputControlGenerator.SubFilterMapper> initSubFilterMappers() throws Exception {
        return null;
    }

}
