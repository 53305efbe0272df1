/*
 * Serves a semantic-layer data set from memory. Rows come either from a shared DataSetCache keyed
 * on the source data set or from a wrapped data set fetched whole. They are held in a
 * WorkingDataSet that carries calculated fields, parameters, filter, sort and grouping.
 * getWorkingDataSet builds that object lazily and keeps it in a field: row access, iteration and
 * aggregates build it on demand, while getSize, hasGrouping and hasSorting read the field directly
 * and need it built first. Setting a wrapped data set clears it so the next access rebuilds.
 */
package com.brirenex.commons.semantic.dsimpl.memory;

import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.ColumnDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.RandomAccessDataSet;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.jasperserver.api.JSAwsDataSourceRecoveryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;

import org.apache.commons.lang.exception.ExceptionUtils;

public class MemoryDataSet extends AbstractSemanticLayerDataSet implements RandomAccessDataSet {
    public static final String DATA_SET_TYPE = "memory";
    /**
     * Source of working data sets whenever no wrapped data set is set.
     */
    private DataSetCache cache;
    private CachedData.StateListener cacheStateListener;

    /**
     * Null until first built, and again after setWrappedDataSet; once set, it is returned as is.
     */
    protected WorkingDataSet workingDataSet;

    private ColumnDataSet wrappedDataSet;

    /**
     * Value classes from these parameters are passed to the source as parameter types.
     */
    private Map<String, JRParameter> reportParameters;

    public Map<String, JRParameter> getReportParameters() {
        return reportParameters;
    }

    public void setReportParameters(Map<String, JRParameter> reportParameters) {
        this.reportParameters = reportParameters;
    }

    /**
     * Returns a WorkingDataSet. This creates the WorkingDataSet
     * if necessary, gets it from the cache, adds required column info, sets parameters,
     * sets the filter string, sorting and grouping.
     */
    public WorkingDataSet getWorkingDataSet(){

        // The source must be an AbstractSemanticLayerDataSet.
        return getWorkingDataSet((AbstractSemanticLayerDataSet) getSource());
    }

    public WorkingDataSet  getWorkingDataSet(AbstractSemanticLayerDataSet sourceDataSet) {
        return getWorkingDataSet(sourceDataSet, null);
    }

    /**
     * Like getWorkingDataSet(), for the query the rows are fetched for.
     */
    public WorkingDataSet getWorkingDataSet(Query executionQuery) {
        return getWorkingDataSet((AbstractSemanticLayerDataSet) getSource(), executionQuery);
    }

    /**
     * The execution query goes to the cache with the source, which hands it on to the working
     * data set it builds; it may be null.
     */
    public WorkingDataSet  getWorkingDataSet(AbstractSemanticLayerDataSet sourceDataSet, Query executionQuery) {

        // Built only once, so later calls return the same object even with another source or
        // execution query.
        if (workingDataSet == null) {
            try{

                // pass cache options, parameter values and parameter types on to the source dataset
                if(sourceDataSet != null){
                    // Cache options, parameter values and parameter value classes are handed to
                    // the source before the cache is asked for rows.
                    sourceDataSet.getCacheOptions().accept(getCacheOptions());
                    sourceDataSet.setParameterValues(getParameterValues());
                    Map<String, JRParameter> jrParameterMap = getReportParameters();
                    if (jrParameterMap != null) {
                        for (String currentParameterName : jrParameterMap.keySet()) {
                            JRParameter jrParameter = jrParameterMap.get(currentParameterName);
                            // Entries that are null or have no value class are skipped.
                            if(jrParameter != null && jrParameter.getValueClass() != null){
                                sourceDataSet.setParameterType(currentParameterName, jrParameter.getValueClass());
                            }
                        }
                    }
                }else{
                    // With no source, this data set serves as its own source for the cache key and
                    // fetch.
                    sourceDataSet = this;
                }

                // A wrapped data set takes priority over the cache. This local shadows the field,
                // which is assigned only after all setup succeeds, so a failure leaves it null and
                // the next call retries.
                WorkingDataSet workingDataSet = wrappedDataSet != null ? wrap(wrappedDataSet, executionQuery)
                        : cache.getWorkingDataSet(sourceDataSet, cacheStateListener, new StagedCacheKey(sourceDataSet), executionQuery);

                // Only fields with a field expression are added, each as a clone; every column
                // info must be a SemanticLayerField.
                for (ColumnInfo ci: getColumnInfoList()) {
                    SemanticLayerField f = (SemanticLayerField)ci;
                    Expression fieldExpr = f.getFieldExpression();
                    if (fieldExpr != null) {
                        workingDataSet.addColumnInfo((ColumnInfo) f.clone(), null);
                    }
                }
                // A parameter becomes a variable only when the evaluator turns its value into an
                // expression; values that yield null are skipped.
                Iterator pi = getParameterValues().keySet().iterator();
                while(pi.hasNext()) {
                    String paramName = (String)pi.next();
                    Object value = getParameterValues().get(paramName);
                    Expression expr = workingDataSet.getExpressionEvaluator().getParameterExpression(value);
                    if (expr != null) {
                        workingDataSet.getExpressionEvaluator().setVariable(new ParameterVariable(paramName, expr));
                    }
                }
                workingDataSet.setFilterString(getFilterString());

                // sorting and grouping are also handled in memory
                workingDataSet.setSortColumns(getSortList());
                workingDataSet.setGroupList(getGroupList());
                this.workingDataSet = workingDataSet;
            } catch(DataSetException e) {

                // A recovery exception at the root is rethrown as a new one with the root message;
                // any other DataSetException is wrapped in a RuntimeException.
                if (ExceptionUtils.getRootCause(e) instanceof JSAwsDataSourceRecoveryException)
                    throw new JSAwsDataSourceRecoveryException(ExceptionUtils.getRootCause(e).getMessage());
                else
                    throw new RuntimeException("exception getting dataset from cache", e);
            }
        }
        return workingDataSet;
    }

    @Override
    public DataSetIterator getIterator() {
        // Builds the working data set if needed and iterates over all its groups.
        return getWorkingDataSet().getAllGroupIterator();
    }

    /**
     * Does nothing here; the filter string is copied into the working data set only while it is
     * built.
     */
    protected void filterChanged() {
    }

    /**
     * Checks every join: its expression must compare two fields, the left from this data set's
     * alias and the right from the join alias. Both must resolve by full name among this data
     * set's columns. Messages are collected, not thrown; an empty list means every join passed,
     * and a join whose two fields are both missing adds two messages.
     */
    @Override
    public List<String> validate () {
        List<String> errors = new ArrayList<String>();
        for (GenericDataSet ds : getJoinedDataSetList()) {
            AbstractSemanticLayerDataSet slds = (AbstractSemanticLayerDataSet)ds;
            JoinInfo ji = slds.getJoinInfo();
            ComparisonOperator exp = (ComparisonOperator)ji.getJoinExpression();
            Variable lhs = (Variable)exp.getOperand(0);
            Variable rhs = (Variable)exp.getOperand(1);

            Variable left_ds = lhs.getParent();
            Variable right_ds = rhs.getParent();

            if (!left_ds.getName().equals(getAlias())) {
                errors.add("dataset on lhs must be base dataset"); // TODO: i18n
            }

            if (!right_ds.getName().equals(ji.getAlias())) {
                errors.add("dataset on rhs must be joined dataset");
            }

            ColumnInfo left_field = getColumnInfo(lhs.getFullName());
            ColumnInfo right_field = getColumnInfo(rhs.getFullName());

            if (left_field == null) {
                errors.add("lhs field " + lhs.getFullName() + " not found");
            }

            if (right_field == null) {
                errors.add("rhs field " + rhs.getFullName() + " not found");
            }
        }
        return errors;
    }

    /**
     * Rows given whole (such as the data set of live metadata) are the rows of this data set: they
     * are read from it instead of from the cache. It must be a DataSet.
     */
    public void setWrappedDataSet(ColumnDataSet wrappedDataSet) {
        this.wrappedDataSet = wrappedDataSet;
        // Cleared so the next access rebuilds from the new wrapped data set.
        this.workingDataSet = null;
    }

    private WorkingDataSet wrap(ColumnDataSet dataSet, Query executionQuery) throws DataSetException {
        CachedData data = new CachedData(dataSet);
        // A negative max rows means no limit: -1 passes Integer.MAX_VALUE, while 500 passes 500.
        data.fetch((DataSet) dataSet, getMaxRows() < 0 ? Integer.MAX_VALUE : getMaxRows());
        WorkingDataSet wds = new WorkingDataSet(data);
        wds.setExecutionQuery(executionQuery);
        return wds;
    }

    public DataSetCache getCache() {
        return cache;
    }

    public void setCache(DataSetCache cache) {
        this.cache = cache;
    }

    @Override
    public void copyQueryInfo(AbstractSemanticLayerDataSet newds){
        // newds must be a MemoryDataSet; it gets the cache and source on top of the base copy, but
        // not the private wrapped data set, listener or report parameters.
        MemoryDataSet newmds = (MemoryDataSet)newds;
        super.copyQueryInfo(newmds);
        newmds.setCache(cache);
        newmds.setSource(getSource());
    }

    @Override
    public String getDataSetType() {
        return DATA_SET_TYPE;
    }

    /**
     * Reads the field directly, so the working data set must already be built; hasGrouping and
     * hasSorting have the same rule.
     */
    public int getSize() {
        return workingDataSet.getSize();
    }

    public boolean hasGrouping() {
        return workingDataSet.hasGrouping();
    }

    public boolean hasSorting() {
        return workingDataSet.hasSorting();
    }

    public Object getAggregateValue(String expr, String type) {
        return getWorkingDataSet().getAggregateValue(expr, type);
    }

    public DataColumn getColumn(int i) {
        // Returns null until the working data set is built, instead of building it.
        if (workingDataSet == null) {
            return null;
        }
        return getWorkingDataSet().getColumn(i);
    }

    public DataColumn getColumn(String name) {
        if (workingDataSet == null) {
            return null;
        }
        return getWorkingDataSet().getColumn(name);
    }

    public Object getObject(int row, int column) {
        return getWorkingDataSet().getObject(row, column);
    }

    public Object getObject(int row, String column) {
        return getWorkingDataSet().getObject(row, column);
    }

    /**
     * Builds the working data set on demand, as getObject and getAggregateValue do.
     */
    public int getRowCount() {
        return getWorkingDataSet().getRowCount();
    }

    public CachedData.StateListener getCacheStateListener() {
        return cacheStateListener;
    }

    public void setCacheStateListener(CachedData.StateListener cacheStateListener) {
        // Handed to the cache when the working data set is built.
        this.cacheStateListener = cacheStateListener;
    }
}
