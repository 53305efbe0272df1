/*
 * When the domain query is marked staged, this strategy builds its base query dataset from the
 * domain query's columns and adds domain filters as hybrid calculations; otherwise it hands both
 * steps to the parent strategy. loadStagedDataSet sets the loading flag, builds the whole base
 * query as an in-memory dataset with cache options and report parameters, pulls its working
 * dataset and checks the row limit. While the flag is set, addFilterCalculations stops after the
 * domain query's own filter, so security, complex and slice filters are not added. The flag is
 * cleared in a finally block even when loading fails.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.strategy.calc.DomainFilter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DomainQueryDataStrategy extends DomainDataStrategy {

	/**
	 * True only between the start and end of loadStagedDataSet; read by addFilterCalculations to
	 * decide how many filters to add.
	 */
	private boolean loading = false;

	@Override
	protected AbstractSemanticLayerDataSet getBaseQueryDataSet() throws Exception {

		if (!isUsingStagedDataSet()) {
			return super.getBaseQueryDataSet();
		}
		// Keys are fully specified column ids and values are the resource ids derived from each
		// presentation id; the LinkedHashMap keeps the domain query's column order.
		Map<String, String> fieldMap = new LinkedHashMap<String, String>();
		for (ColumnInfo c : getDomainQuery().getColumnListFromElements()) {
			fieldMap.put(c.getFullySpecifiedId(), presentationIdToResourceId(c.getId()));
		}
		AbstractSemanticLayerDataSet dataset = resolveDataSet(getSchema(), fieldMap);
		return dataset;
	}

	@Override
	protected void addFilterCalculations(AbstractSemanticLayerDataSet queryDS, boolean withParams) throws Exception {
		if (!isUsingStagedDataSet()) {
			super.addFilterCalculations(queryDS, withParams);
			return;
		}
		// Filters are added only to DataSetReference datasets, because the security filter lookup
		// below needs that type; any other dataset gets no filters here.
		if (!(queryDS instanceof DataSetReference))
			return;

		ExpressionEvaluator eval = getAdhocData().getFieldExpressionEvaluator();
		if (getDomainQuery().getFilter() != null)
			addHybridCalculation(new DomainFilter(this, eval, queryDS, getDomainQuery().getFilter(), false));

		if (isLoading())
			return; // load entire staged data set
		// ....has security filter
		Expression securityFilter = getSecurityFilter((DataSetReference) queryDS);
		if (securityFilter != null)
			addHybridCalculation(new DomainFilter(this, eval, queryDS, securityFilter, true));

		// ....has slice filters or complex filter
		initSubFilterList();
		List<SubFilter> subFilters = getState().getSubFilterList();
		// A complex filter takes the place of all slice subfilters: one effective filter is added,
		// applied in memory or in the query as isApplyComplexFilterInMemory decides, and the
		// subfilter list is not read.
		if (getState().getComplexFilter() != null) {
			Expression filter = getState().getEffectiveFilter(eval, withParams);
			addHybridCalculation(new DomainFilter(this, eval, queryDS, filter, isApplyComplexFilterInMemory()));
			log.debug("complex filter in " + (isApplyComplexFilterInMemory() ? "memory: " : "query: ") + filter);
		} else
			for (SubFilter subfilter : subFilters) {
				String filterString;
				// The parameterized form is used only when parameters are requested and the
				// subfilter has one; otherwise the plain expression string is parsed.
				if (withParams && subfilter.getParameterizedExpressionString() != null)
					filterString = subfilter.getParameterizedExpressionString();
				else
					filterString = subfilter.getExpressionString();

				Expression filterExpr = eval.parseExpression(filterString);
				// Subfilters from the DATA_CHOOSER_NO_PROMPT source are still parsed but never
				// added as calculations.
				if (!subfilter.getSource().equals(SubFilter.Source.DATA_CHOOSER_NO_PROMPT))
					addHybridCalculation(new DomainFilter(this, eval, queryDS, filterExpr, true));// use
																									// subfilter
																									// variable
			}

	}

	public void loadStagedDataSet() throws Exception {
		loadStagedDataSet(false);
	}

	/**
	 * @exclude
	 */
    public void loadStagedDataSet(boolean forceLoad) throws Exception {
		// The flag is set before createQuery and cleared in the outer finally, so isLoading is
		// true for the whole load and false afterwards, including after an exception.
		setLoading(true);
		try {
		// create dataset for the entire base query
		initParameters();
		QueryImpl q = createQuery(false);

		AbstractSemanticLayerDataSet dataSet = q.getSchema().getDefaultDataSet();
		// make sure any DataSets inside are resolved to DataSources
		dataSet = dataSet.resolveReferences();

		Map reportParameters = getReportParameters();
		setCacheOptionsFromParameters(dataSet, reportParameters);
		// This runs after setCacheOptionsFromParameters, so a forced load turns push on whatever
		// the parameters chose.
		if (forceLoad) {
			dataSet.getCacheOptions().setPush(true);
		}
		dataSet.setParameterValues(reportParameters);

		DataSourceResolver dsContext = getSchema().newContext();
		dataSet.setDataSourceResolver(dsContext);
		WorkingDataSet wds = null;
		try {
			// The resolved default dataset must be a MemoryDataSet; if it is not, the cast throws
			// and the finally block still closes the data source services.
			MemoryDataSet memDS = (MemoryDataSet) dataSet;
			memDS.setCache(getAdhocEngine().getDataSetCache());
			memDS.setCacheStateListener(getCacheListener());
			wds = memDS.getWorkingDataSet();
			checkMaxRows(wds);
		} finally {
			dsContext.closeDataSourceServices();
		}
		} finally {
			setLoading(false);
		}
	}

	public AbstractSemanticLayerDataSet getDomainQuery() {
		return ((AdhocTopicMetadata) getAdhocData()).getDomainQuery();
	}

	protected boolean isUsingStagedDataSet() {
		// Staged mode needs both a domain query and a strategy control on it that reports staged;
		// with no domain query every override takes the parent's path.
		return getDomainQuery() != null && getDomainQuery().getDataStrategyControl().isStaged();
	}

	protected boolean isLoading() {
		return loading;
	}

	protected void setLoading(boolean loading) {
		this.loading = loading;
	}

}
