/*
 * Data strategy for topics whose rows come from running the topic's query text, with every filter
 * and sort done in memory instead of in the source. getBaseQueryDataSet builds the JRQueryDataSet
 * from the topic data and the non-calculated fields. getWorkingDataSet takes the schema's memory
 * data set for the compiled query, wires it up with adapters, parameters, cache and diagnostics,
 * executes it, checks the row limit and applies the adhoc state. The override flags turn off group
 * queries and filter push-down.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JRQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.service.AdhocDiagnosticSnapshotsService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Adhoc Data strategy for datasources with metadata coming from queries.
 */
public class NewClassicDataStrategy extends CommonDomainDataStrategy {

	/**
	 * Injected services, and getWorkingDataSet needs the diagnostics one to be set.
	 */
	private SemanticLayerFactory semanticLayerFactory;
	private AdhocDiagnosticSnapshotsService adhocDiagnosticSnapshotsService;

    @Override
    public SemanticLayerFactory getSemanticLayerFactory() {
        return semanticLayerFactory;
    }

    @Override
    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    @Override
    public AdhocDiagnosticSnapshotsService getAdhocDiagnosticSnapshotsService() {
        return adhocDiagnosticSnapshotsService;
    }

    @Override
    public void setAdhocDiagnosticSnapshotsService(AdhocDiagnosticSnapshotsService adhocDiagnosticSnapshotsService) {
        this.adhocDiagnosticSnapshotsService = adhocDiagnosticSnapshotsService;
    }

    @Override
    public boolean isValid() {
		return true;
	}

	@Override
	public Map<String, List<SubFilter>> getFiltersByDimension(AdhocState state) throws Exception {
		// Returns null rather than an empty map, so callers must handle null.
		return null;
	}

	@Override
	protected boolean doGroupQuery(AbstractSemanticLayerDataSet ds, CompiledDomainQuery cq) {
		// The source query is never asked to do the grouping.
		return false;
	}
	
	@Override
	public boolean isLoadEntireDatasetToMemory() {
		return true;
	}
	
	@Override
	public WorkingDataSet getWorkingDataSet(boolean includeFieldMgtOps, CompiledQuery cq) throws Exception {
		// cq must be a CompiledDomainQuery and the schema's default data set must be a
		// MemoryDataSet, otherwise a ClassCastException is thrown.
		QueryImpl q = getQuery(includeFieldMgtOps, (CompiledDomainQuery) cq);
		MemoryDataSet dataSet = (MemoryDataSet) q.getSchema().getDefaultDataSet();
		doAllFilterTransform(q.getSchema().getEvaluator(), dataSet);
		if(dataSet.getSource() instanceof JRQueryDataSet){
			JRQueryDataSet qds = (JRQueryDataSet) dataSet.getSource();
			qds.setDataAdapter(getAdhocTopicData().getDataAdapter());
			qds.setRepositoryContextManager(getAdhocEngine().getRepositoryContextManager());
			qds.setDsReferenceURI(getAdhocTopicData().getOriginalTopicReportUnitUri());
		}
		// The data set receives all report parameters, while the diagnostics calls below use
		// cq.getReportParameters().
		dataSet.setParameterValues(((CompiledDomainQuery)cq).getAllReportParameters());
		// A new resolver is created for each call, and the finally block closes its services even
		// when execution or the row check throws.
		DataSourceResolver dsContext = getSchema().newContext();
		dataSet.setDataSourceResolver(dsContext);
		try {
			// The cache and its listener are set before getCacheOptions is read for the
			// diagnostics and for saveKeys.
			dataSet.setCache(getAdhocEngine().getDataSetCache());
			dataSet.setCacheStateListener(getCacheListener());
			propagateParameterTypes(dataSet);

			// set query parameters information, caching will be set by memory dataset
			adhocDiagnosticSnapshotsService.setDiagnosticCacheOptions(
					getAdhocData().getReportURI(),
					cq.getReportParameters(),
					getProperties(),
					dataSet.getCacheOptions());

			// Runs the compiled execution query, and the result is then checked against the row
			// limit before the state is applied.
			WorkingDataSet wds = dataSet.getWorkingDataSet(cq.getExecutionQuery());
			// save the used cache keys
			getAdhocDiagnosticSnapshotsService().saveKeys(getAdhocData().getReportURI(), cq.getReportParameters(), dataSet.getCacheOptions(), getName());

			if(wds.getSource() instanceof JRQueryDataSet){
				JRQueryDataSet qds = (JRQueryDataSet) wds.getSource();
				qds.setDataAdapter(getAdhocTopicData().getDataAdapter());
				qds.setRepositoryContextManager(getAdhocEngine().getRepositoryContextManager());
				qds.setDsReferenceURI(getAdhocTopicData().getOriginalTopicReportUnitUri());
			}
			((CompiledDomainQuery)cq).checkMaxRows(wds, getSlConfig().getMaxResultSetRows());
            applyStateToWorkingDataSet(wds, cq.getExecutionQuery());
            return wds;
		} finally {
			dsContext.closeDataSourceServices();
		}
	}

	@Override
	protected  AbstractSemanticLayerDataSet getBaseQueryDataSet(CompiledQuery cq) throws Exception {
		String lang = getAdhocTopicData().getQueryLanguage();
		JRQueryDataSet qds = (JRQueryDataSet) getSchema().createDataSet("jrQueryDataSet");
		qds.setDataAdapter(getAdhocTopicData().getDataAdapter());
		qds.setRepositoryContextManager(getAdhocEngine().getRepositoryContextManager());
		qds.setDsReferenceURI(getAdhocTopicData().getOriginalTopicReportUnitUri());
		qds.getExpressionEvaluator().setEscapedVariableChars(getAdhocTopicData().getFieldExpressionEvaluator().getEscapedVariableChars());
		qds.setQuery(getAdhocTopicData().getQueryText());
		qds.setQueryLanguage(lang);
		qds.setQueryParameters(getAdhocTopicData().getQueryParameters());
		qds.setParameterValues(cq.getQueryParameters());
		// Uses the last path segment of the data source URI, so "/a/b/ds" gives "ds", and a URI
		// with no slash leaves the id unset.
		String dataSourceID = getResourceID(getAdhocTopicData().getDataSourceURI());
		if(dataSourceID != null)
		{
			qds.setDatasourceId(dataSourceID);
		}

		for (AdhocField f : getAdhocData().getFieldList()) {
			if (!f.isCalculated()) {  // should never have calculated fields but doesn't hurt
				SemanticLayerField slField = new SemanticLayerField();
				slField.setName(f.getName());
				slField.setType(f.getType());
				// The property map must not be null or requireNonNull throws. Because
				// jr.description is set after the map is copied, it overrides any same-named entry
				// in the map.
				Objects.requireNonNull(f.getPropertyMap()).forEach(slField::setProperty);
				slField.setProperty("jr.description", f.getDescription());
				qds.addColumnInfo(slField);
			}
		}
		return qds;
	}

	private String getResourceID(String uri)
	{
		if(uri == null)
			return null;
		int lastIndex = uri.lastIndexOf("/");
		if(lastIndex < 0)
			return null;
		else return uri.substring(lastIndex+1);
	}


	@Override
	protected int getMaxQueryRows(CompiledQuery cq) {
		// The limit is raised by one, so with a limit of 1000 the query fetches up to 1001 rows
		// and the extra row shows that the limit was exceeded.
		int queryGovernorMaxRows = getSlConfig().getMaxResultSetRows();
		
		return queryGovernorMaxRows + 1;  // a silly +1 for query governor logic, to make it fire
	}

	@Override
	protected boolean isSortInMemoryRequired(CompiledQuery cq) {
		// Sorting always happens in memory for this strategy.
		return true;
	}

	@Override
	public boolean isFilterInMemoryRequired() {
		return true;
	}
	
	@Override
	public boolean canPushDownFilter(SubFilter.Source source) {
		// No filter source is pushed down, which matches isFilterInMemoryRequired returning true.
		return false;
	}

}
