/*
 * Compiled query for MDX data sources that forwards every data, field and text request to its
 * MDXDataStrategy, passing itself as the context. It keeps no state beyond the base class. Group
 * queries and row-limit reporting are switched off, so working data sets always carry a false
 * row-limit flag.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.AdhocColumn;

import java.util.List;
import java.util.Map;

public class CompiledMDXQuery extends AbstractCompiledQuery {
    /**
     * The constructors accept only an MDXDataStrategy, which the casts in the methods below rely
     * on; absent parameters are passed as null and wrapping defaults to false.
     */
    public CompiledMDXQuery(Query executionQuery, MDXDataStrategy strategy) {
        super(executionQuery, strategy, (Map<String, Object>) null, false);
    }
    
    public CompiledMDXQuery(Query executionQuery, MDXDataStrategy strategy, Map<String, Object> reportParameters) {
        super(executionQuery, strategy, reportParameters, false);
    }

    public CompiledMDXQuery(Query executionQuery, MDXDataStrategy strategy, Map<String, Object> reportParameters, boolean wrap) {
        super(executionQuery, strategy, reportParameters, wrap);
    }

    public CompiledMDXQuery(Query executionQuery, MDXDataStrategy strategy, Map<String, Object> reportParameters, boolean wrap, boolean compileNow) {
        super(executionQuery, strategy, reportParameters, wrap, compileNow);
    }
    
    @Override
    public WorkingDataSet getWorkingDataSet() throws Exception {
        // The row-limit flag comes from hitMaxRows, which always returns false here.
        WorkingDataSet wds =  ((MDXDataStrategy) strategy).getWorkingDataSet(this);
        wds.setRowLimitExceeded(this.hitMaxRows());
        return wds;
    }

    @Override
    public DataSet getRuntimeDataSet() throws Exception {
        // The runtime data set is fetched directly, with no lazy query build step.
        return ((MDXDataStrategy) strategy).getRuntimeDataSet(this);
    }

    @Override
    public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet, boolean displayFieldNames) throws Exception {
        // Neither dimension variant sets a row-limit flag, and the two-argument form calls a
        // separate strategy overload instead of defaulting displayFieldNames.
        return ((MDXDataStrategy) strategy).getDimensionDataSet(wds, useFullDataSet, this, displayFieldNames);
    }

    @Override
    public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet) throws Exception {
        return ((MDXDataStrategy) strategy).getDimensionDataSet(wds,useFullDataSet,this);
    }

    @Override
    public String getQueryText() throws Exception {
        return ((MDXDataStrategy) strategy).getQueryText(this);
    }

    @Override
    public String getQueryText(boolean withParams) throws Exception {
        // Parameters do not change the MDX text; both variants return the same string.
        return this.getQueryText();
    }

    @Override
    public List<AdhocField> getFieldList() throws Exception {
        return ((MDXDataStrategy) strategy).getFieldList(this);
    }
    
    @Override
    public String getQueryNativeString() {
        // The native string comes straight from the strategy, with no resolver context to open or
        // close.
        return ((MDXDataStrategy) strategy).getQueryNativeString(this);
    }

    @Override
    public Map<String, AdhocDDSField> getDimensionDataSetMapping() {
        return ((MDXDataStrategy) strategy).getDimensionDataSetMapping(this);
    }

    @Override
    public AdhocField getAggregatedField(AdhocColumn measure) throws Exception {
        return ((MDXDataStrategy) strategy).getAggregatedField(this, measure);
    }

    @Override
    public String getAggregateFunction(AdhocColumn measure) {
        return ((MDXDataStrategy) strategy).getAggregateFunction(measure, this);
    }

    @Override
    public AdhocField getFieldForName(String name) throws  Exception {
        return ((MDXDataStrategy) strategy).getFieldForName(this, name);
    }

    @Override
    public List<AdhocField> getUnrolledFieldList() throws Exception {
        return ((MDXDataStrategy) strategy).getUnrolledFieldList(this);
    }

    @Override
    public ExpressionEvaluator getExpressionEvaluator() throws Exception {
        // The evaluator is taken from the strategy, not from a query schema.
        return ((MDXDataStrategy) strategy).getExpressionEvaluator();
    }

    @Override
    public String[] getAggregateFieldNames(AdhocColumn measure) throws Exception {
        return ((MDXDataStrategy) strategy).getAggregateFieldNames(measure, this);
    }

    @Override
    public String getAggregateFieldName(AdhocColumn measure) throws Exception {
        return ((MDXDataStrategy) strategy).getAggregateFieldName( measure, this);
    }

	@Override
	public boolean isDoGroupQuery() {
		// MDX queries never use group queries
		return false;
	}

	@Override
	public boolean hitMaxRows() {
		// MDX queries never report hitting the row limit
		return false;
	}
}
