package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JRQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.calc.AggregateInfo;
import com.brirenex.ji.adhoc.strategy.calc.DetailQueryExpressionTransformer;
import com.brirenex.ji.adhoc.strategy.calc.HybridAggregateTransformer;
import com.brirenex.ji.adhoc.strategy.calc.MemoryFilter;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;

/**
 * Strategy that loads the whole query result into memory and always filters and sorts there.
 */
public class NewClassicDataStrategy extends CommonDomainDataStrategy {
	private SemanticLayerFactory semanticLayerFactory;

    @Override
    public SemanticLayerFactory getSemanticLayerFactory() {
        return semanticLayerFactory;
    }

	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}

	public boolean isValid(){
		return true;
	}
	
	/**
	 * Grouping is never pushed into the query.
	 */
	protected boolean doGroupQuery(AbstractSemanticLayerDataSet ds) {
		return false;
	}

	@Override
	public boolean isLoadEntireDatasetToMemory() {
		return true;
	}

	@Override
	public WorkingDataSet getWorkingDataSet(boolean withParams) throws Exception {
		// create dataset for the entire base query
		initParameters();
		QueryImpl q = getQuery(withParams);
		// The default data set of the built query must be a MemoryDataSet, or this cast throws.
		MemoryDataSet dataSet = (MemoryDataSet) q.getSchema().getDefaultDataSet();
		doAllFilterTransform(q.getSchema().getEvaluator(), dataSet);// deal
																			// with
																			// lookups
		doAllFilterTransform(q.getSchema().getEvaluator(), dataSet);// need
																			// to
																			// transform
																			// this
																			// again
																			// for
																			// lookups
																			// with
																			// more
																			// than
																			// one
																			// field,
																			// e.g.
																			// "Country/State"

        //if the semantic layer returned a JRQueryDataSet, we need to set its report/repo context
        if (dataSet.getSource() instanceof JRQueryDataSet)
        {
            // Gives the JRQueryDataSet the same data adapter, repository context and URI as
            // getBaseQueryDataSet. The same is done again for the working data set's source after
            // loading.
            JRQueryDataSet qds = (JRQueryDataSet)dataSet.getSource();
            qds.setDataAdapter(getAdhocTopicData().getDataAdapter());
            qds.setRepositoryContextManager(getAdhocEngine().getRepositoryContextManager());
            qds.setDsReferenceURI(getAdhocTopicData().getOriginalTopicReportUnitUri());
        }

        dataSet.setParameterValues(getReportParameters());

		DataSourceResolver dsContext = getSchema().newContext();
		dataSet.setDataSourceResolver(dsContext);
		try {
			dataSet.setCache(getAdhocEngine().getDataSetCache());
			dataSet.setCacheStateListener(getCacheListener());
            AdhocUnifiedState state = getState();
            // Maps each parameter name to its JR parameter. A null parameter map in the state
            // leaves this empty.
            Map<String, JRParameter> parameters = new HashMap<String, JRParameter>();
            Map<String, AdhocParameter> reportParameters = state.getReportParameters();
            if (reportParameters != null) {
                for (String currentParameterName : reportParameters.keySet()) {
                    AdhocParameter currentParameter = reportParameters.get(currentParameterName);
                    parameters.put(currentParameterName, currentParameter.getParameter());
                }
            }
            dataSet.setReportParameters(parameters);
			WorkingDataSet wds = dataSet.getWorkingDataSet();

            //if we applied securityFilters and the data is from a JRQDS, set its report/repo context
            if (wds.getSource() instanceof JRQueryDataSet)
            {
                JRQueryDataSet qds = (JRQueryDataSet)wds.getSource();
                qds.setDataAdapter(getAdhocTopicData().getDataAdapter());
                qds.setRepositoryContextManager(getAdhocEngine().getRepositoryContextManager());
                qds.setDsReferenceURI(getAdhocTopicData().getOriginalTopicReportUnitUri());
            }

			// The row limit is checked before the state is applied to the loaded rows.
			checkMaxRows(wds);
			applyStateToWorkingDataSet(wds);
			return wds;
		} finally {
			// Runs even when loading or the row check throws.
			dsContext.closeDataSourceServices();
		}
	}

	/*
	 * Returns a query with unbound filters; filters will be bound later with
	 * the in-memory evaluator
	 */
	protected AbstractSemanticLayerDataSet getBaseQueryDataSet() throws Exception {
		// May be null; then no field gets a description mapping.
		String lang = getAdhocTopicData().getQueryLanguage();
		JRQueryDataSet qds = (JRQueryDataSet) getSchema().createDataSet("jrQueryDataSet");

		//Set the necessary services, e.g. data adapter and repository URI
        qds.setDataAdapter(getAdhocTopicData().getDataAdapter());
        qds.setRepositoryContextManager(getAdhocEngine().getRepositoryContextManager());
        qds.setDsReferenceURI(getAdhocTopicData().getOriginalTopicReportUnitUri());

		qds.getExpressionEvaluator().setEscapedVariableChars(getEscapedVariableChars());

		qds.setQuery(getAdhocTopicData().getQueryText());
		qds.setQueryLanguage(lang);
		qds.setQueryParameters(getAdhocTopicData().getQueryParameters());
		qds.setParameterValues(getReportParameters());
		
		// The text after the last slash, for example "/datasources/foo" gives "foo". A null URI or
		// one without a slash leaves the data source id unset.
		String dataSourceID = getResourceID(getAdhocTopicData().getDataSourceURI());
		if (dataSourceID != null) {
			qds.setDatasourceId(dataSourceID);
		}

		for (AdhocField f : getAdhocData().getFieldList()) {
			// Only non-calculated fields become query columns.
			if (!f.isCalculated()) {
				// FIXME: use dimension/measure type from olap/advanceelement.
				// Measure is used for measure, while everything else is used
				// for dimension.
				// But on the dataset, it might return Number when the field
				// type is Decimal.
				// It can cause mismatch to produce the complete, correct
				// Cartesian product. Should figure out how to
				// properly filter out before sending back rows to Adhoc
				SemanticLayerField slField = new SemanticLayerField();
				slField.setName(f.getName());
				slField.setType(f.getType());

				// these query languages map fields through their description
				if (lang != null
						&& (lang.equalsIgnoreCase("mdx") || lang.equalsIgnoreCase("hql")
								|| lang.equalsIgnoreCase("xpath")
								|| lang.equalsIgnoreCase("xpath2") 
								|| lang.equalsIgnoreCase("MongoDbQuery"))) {

					slField.setProperty("jr.description", f.getDescription());
					
				}
				// The remaining field properties are copied over, so the description set above is
				// not replaced. Each property name and value must be a String, or the cast throws.
				Map propMap = f.getPropertyMap();
				if (propMap != null) {
					for (Object propName : propMap.keySet() ) {
						if (!propName.equals("jr.description") && !propName.equals("jr.description")) {
							slField.setProperty((String) propName, (String) propMap.get(propName));
						}
					}
				}
				qds.addColumnInfo(slField);
			}
		}
				
		return qds;
	}


	private String getResourceID(String uri) {
		if (uri == null) {
			return null;
		}
		int lastIndex = uri.lastIndexOf("/");
		if (lastIndex < 0) {
			return null;
		}
		return uri.substring(lastIndex + 1);

	}

	/**
	 * Aggregates are transformed against the detail query.
	 */
	protected HybridAggregateTransformer getAggregateTransformer(GenericDataSet baseQueryDS, AggregateInfo aggInfo) {
		return new DetailQueryExpressionTransformer(this, baseQueryDS, aggInfo);
	}

	@Override
	protected int getMaxQueryRows() {
		//add one to the maximum. We will know that the data limit has been exceeded if the number of rows is the maximum plus one.
		int queryGovernorMaxRows = getSlConfig().getMaxResultSetRows();
		// For example, a governor limit of 1000 queries 1001 rows, and receiving 1001 means the
		// limit was exceeded.
		return queryGovernorMaxRows + 1;
	}

	@Override
	protected boolean isSortInMemoryRequired() {
		return true; // return false unless query returns exactly the same
						// number of rows and orders by each field like
						// in-memory filters
	}
	
	@Override
	public boolean isFilterInMemoryRequired(){
		return true;// do not try to delegate query
	}

	
	@Override
	protected void addFilterCalculations(AbstractSemanticLayerDataSet queryDS, boolean withParams) throws Exception {
		// ....only complex filter
		ExpressionEvaluator eval = queryDS.getExpressionEvaluator();
		initSubFilterList();
		Expression filter = getState().getEffectiveFilter(eval, withParams);
		if (filter != null)
			addHybridCalculation(new MemoryFilter(this, eval, queryDS, filter));
	}
}
