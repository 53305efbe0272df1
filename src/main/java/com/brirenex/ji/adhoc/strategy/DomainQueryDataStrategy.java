/*
 * Domain strategy for non-OLAP topics whose domain query is marked as staged. It loads the whole
 * data set into memory and applies security and other filters there. A "loading" property on the
 * domain query's strategy control is shared state. loadStagedDataSet sets it for the length of a
 * load, and while it is set, addFilterCalculations adds only the domain query's own filter.
 * Filters are never pushed down to the source.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.query.AbstractQuery;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.calc.DomainFilter;

import java.util.LinkedHashMap;
import java.util.Map;

public class DomainQueryDataStrategy extends DomainDataStrategy{

	private static final String LOADING = "loading";
	
	@Override
    public boolean isValid() {
	    // The null check short-circuits before getDataStrategyControl is called.
	    return !getAdhocData().isOLAP() && getDomainQuery()!=null && this.getDomainQuery().getDataStrategyControl().isStaged();
    }
	
	@Override
	protected AbstractSemanticLayerDataSet getBaseQueryDataSet(CompiledQuery cq) throws Exception{
		// Maps each column's fully specified id to its resource id, keeping column order. A
		// repeated id keeps the last value.
		Map<String, String> fieldMap = new LinkedHashMap<String, String>();
		for(ColumnInfo c : getDomainQuery().getColumnListFromElements())
			fieldMap.put(c.getFullySpecifiedId(), presentationIdToResourceId(c.getId()));

		return resolveDataSet(getSchema(), fieldMap, cq);
	}
	
	private class StagedDomainFilter extends DomainFilter{

		public StagedDomainFilter(ExpressionEvaluator evaluator, GenericDataSet baseQueryDS, Expression filter, CompiledDomainQuery cq) {
	        // The outer strategy instance is passed, so the filter works against this strategy's
	        // state.
	        super(DomainQueryDataStrategy.this, evaluator, baseQueryDS, filter, false, cq);
        }
		
		@Override
        protected boolean isInMemory(Expression expr) {
            return ExpressionEvaluator.isInMemory(expr);
        }

	}
	
	@Override
    protected void addFilterCalculations(AbstractSemanticLayerDataSet queryDS, boolean withParams, CompiledQuery cq) throws Exception{
		// Anything other than a DataSetReference gets no filter calculations at all.
		if(!(queryDS instanceof DataSetReference))
			return;
		ExpressionEvaluator eval = getAdhocData().getFieldExpressionEvaluator();
		
		// The domain query's own filter is added before the loading check, so it applies during a
		// load too.
		if(getDomainQuery().getFilter()!=null)
			((CompiledDomainQuery)cq).addHybridCalculation(new StagedDomainFilter(eval, queryDS, getDomainQuery().getFilter(), (CompiledDomainQuery) cq));
		if(isLoading())
			return;
		
		// Without an optimized filter, the parent's filter calculations are skipped.
		if(((AbstractQuery)cq.getExecutionQuery()).getOptimizedFilter()==null)
			return;
		
		super.addFilterCalculations(queryDS, withParams, cq);

    }

	public void loadStagedDataSet(CompiledQuery cq, int prefetchMinutes) throws Exception{
		loadStagedDataSet(false, cq, prefetchMinutes);
	}
	
	public void loadStagedDataSet(boolean forceLoad, CompiledQuery cq, Integer prefetchMinutes) throws Exception{
		// The flag is stored on the domain query's strategy control and reset when loading ends.
		setLoading(true);
		// The outer finally clears the flag even when loading throws.
		try {
		QueryImpl q = createQuery(false, (CompiledDomainQuery)cq);
		AbstractSemanticLayerDataSet dataSet = q.getSchema().getDefaultDataSet();
		dataSet = dataSet.resolveReferencesEntry();
		
		Map reportParameters = ((CompiledDomainQuery)cq).getAllReportParameters(); 
		
		setCacheOptionsFromParameters(dataSet,reportParameters);
		
		if(forceLoad)
			dataSet.getCacheOptions().setPush(true);
		
		// May be null through the Integer overload.
		dataSet.getCacheOptions().setPrefetchMinutes(prefetchMinutes);
		// Reads back the flag set at the start of this method, so prefetch is turned on for this
		// load.
		dataSet.getCacheOptions().setPrefetch(isLoading());
		
		dataSet.setParameterValues(reportParameters);
		
		DataSourceResolver dsContext = getSchema().newContext();
		
		dataSet.setDataSourceResolver(dsContext);
		
		WorkingDataSet wds = null;
		try{
			// The data set must be a MemoryDataSet. A failed cast still reaches the finally that
			// closes the context.
			MemoryDataSet memDS = (MemoryDataSet)dataSet;
			memDS.setCache(this.getAdhocEngine().getDataSetCache());
			memDS.setCacheStateListener(this.getCacheListener());
			
	        // The working data set is checked against the configured maximum row count.
	        wds = memDS.getWorkingDataSet();
	        
	        ((CompiledDomainQuery)cq).checkMaxRows(wds, getSlConfig().getMaxResultSetRows());
		}finally{
			dsContext.closeDataSourceServices();
		}
		} finally {
			setLoading(false);
		}
	}
	


	public AbstractSemanticLayerDataSet getDomainQuery() {
		// The metadata must be AdhocTopicMetadata.
		return ((AdhocTopicMetadata)getAdhocData()).getDomainQuery();
	}
	     
	@Override
	public boolean isLoadEntireDatasetToMemory() {
		return true;
	}
	
	@Override
	public boolean isApplySecurityFilterInMemory(){
		return true;
	}
	
	protected boolean isLoading(){
		// Boolean.valueOf gives false for a missing value, so an unset flag means not loading.
		return Boolean.valueOf(getDomainQuery().getDataStrategyControl().getProperty(LOADING));
	}
	
	protected void setLoading(boolean value){
		getDomainQuery().getDataStrategyControl().getProperties().put(LOADING, Boolean.toString(value));
	}

	@Override
    public boolean canPushDownFilter(SubFilter.Source source) {
	    return false;
    }
	
}
