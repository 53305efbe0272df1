/*
 * Compiled ad hoc query for semantic-layer domains. It holds one semantic-layer query plus what a
 * CommonDomainDataStrategy needs to run it: a map from query column names to output fields,
 * in-memory hybrid calculations, cached aggregate transformers, and flags for group, union,
 * sorting and row limits. Nearly every public accessor first calls checkQueryInitialized, which
 * asks the strategy to build the query lazily once initialization is over, then delegates to the
 * strategy with this object as the context. beginInitialize replaces the per-compile collections,
 * so a recompile starts empty. Row-limit reporting needs checkMaxRows to run after data is fetched
 * and before hitMaxRows is asked.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.strategy.calc.AggregateInfo;
import com.brirenex.ji.adhoc.strategy.calc.ColumnCalculation;
import com.brirenex.ji.adhoc.strategy.calc.GroupCalculation;
import com.brirenex.ji.adhoc.strategy.calc.HybridCalculation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompiledDomainQuery extends AbstractCompiledQuery {

    final static public Log log = LogFactory.getLog(CompiledDomainQuery.class);

    //Shouldn't be private. Extending this class should know if all the group-specific tests are done
    protected boolean doGroupQueryTested = false;
    private boolean doGroupQuery;
    private boolean doUnionQuery;

    private boolean inMemorySorting; //the strategy should add in-memory sorting if it is unsure of the sort order of the resulting DS

    /**
     * Keyed by AggregateInfo, so equal infos share one transformer; entries are added through
     * addAggregateTransformer.
     */
    private Map<AggregateInfo, ColumnCalculation> aggregateTransformers = new HashMap<AggregateInfo, ColumnCalculation>();

    /**
     * Calculations run in memory over query results in insertion order;
     * getCalcsWithConsolidatedFilters edits their filters in place.
     */
    private List<HybridCalculation> hybridCalculations = new ArrayList<HybridCalculation>();

    private String discriminatorColumnName = null;
    private QueryImpl query = null; //only one query is held per compiled query

    private Map<String, AdhocField> columnMap = new HashMap<String, AdhocField>(); //query column name mapped to its final column name and type

    /**
     * Base data set row limit, zero until setBaseDataSetLimit is called; when it does not exceed
     * the data source maximum, hitMaxRows answers false without any check.
     */
    private int baseDataSetLimit;
    
    /**
     * The constructors differ only in which arguments they forward; absent parameters are passed
     * as null and wrapping defaults to false.
     */
    CompiledDomainQuery(Query executionQuery, CommonDomainDataStrategy strategy) {
        super(executionQuery, strategy, (Map<String,Object>) null, false);
    }
    
    CompiledDomainQuery(Query executionQuery, CommonDomainDataStrategy strategy, Map<String, Object> params) {
        super(executionQuery, strategy, params, false);
    }

    CompiledDomainQuery(Query executionQuery, CommonDomainDataStrategy strategy, Map<String, Object> params, boolean wrap) {
        super(executionQuery, strategy, params, wrap);
    }

    CompiledDomainQuery(Query executionQuery, CommonDomainDataStrategy strategy, Map<String, Object> params, boolean wrap, boolean compileNow) {
        super(executionQuery, strategy, params, wrap, compileNow);
    }

    @Override
    public void compile() throws Exception { //also get the SL Query Object
        super.compile();

        // The parameter flag here comes from the report parameters, whereas checkQueryInitialized
        // uses the query parameters.
        boolean withParams = !reportParameters.isEmpty();
        ((CommonDomainDataStrategy) strategy).getQuery(withParams, this);
    }
    
    @Override
    public void beginInitialize() {
    	// New collections replace the old ones rather than clearing them, so a list handed out
    	// earlier by getHybridCalculations keeps its old content.
    	super.beginInitialize();
    	setDoGroupQueryTested(false);
    	this.hybridCalculations = new ArrayList<HybridCalculation>();
    	this.columnMap = new HashMap<String, AdhocField>();
    	this.aggregateTransformers = new HashMap<AggregateInfo, ColumnCalculation>();
    }
    
    /**
     * Builds the query on demand only when initialization is over and no query is held yet; during
     * initialization it does nothing, so callers see whatever has been registered so far.
     */
    private void checkQueryInitialized() throws Exception{
		if( !initializing ) {
			if (query == null) {
				((CommonDomainDataStrategy) strategy).getQuery(!queryParameters
						.isEmpty(), this);
			}
		}
    }
    
    @Override
    public WorkingDataSet getWorkingDataSet() throws Exception {
    	checkQueryInitialized();
        // The strategy applies its groups to the working data set before the row-limit flag is
        // copied from hitMaxRows, which throws if checkMaxRows has not run while the base limit
        // exceeds the data source maximum.
        WorkingDataSet wds = ((BaseDataStrategy) strategy).getWorkingDataSet(queryParameters.size() > 0, this);
        ((CommonDomainDataStrategy) strategy).applyAllGroups(wds, this);
        wds.setRowLimitExceeded(hitMaxRows());
        return wds;
    }

    @Override
    public DataSet getRuntimeDataSet() throws Exception {
    	checkQueryInitialized();
        return ((BaseDataStrategy) strategy).getRuntimeDataSet(this);
    }

    @Override
    public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet, boolean displayFieldNames) throws Exception {
    	checkQueryInitialized();
        DimensionDataSet dataSet = ((BaseDataStrategy) strategy).getDimensionDataSet(wds, useFullDataSet, this, displayFieldNames);
        // Same row-limit rule as in getWorkingDataSet.
        dataSet.setRowLimitExceeded(hitMaxRows());
        return dataSet;
    }

    @Override
    public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet) throws Exception {
        // Display field names default to false.
        return getDimensionDataSet(wds, useFullDataSet, false);
    }

    @Override
    public List<AdhocField> getFieldList() throws Exception {
    	checkQueryInitialized();
        return ((BaseDataStrategy) strategy).getFieldList(this);
    }

    @Override
    public Map<String, AdhocDDSField> getDimensionDataSetMapping() throws Exception {
    	checkQueryInitialized();
        return ((BaseDataStrategy) strategy).getDimensionDataSetMapping( this);
    }

    @Override
    public AdhocField getAggregatedField(AdhocColumn measure) throws Exception {
    	checkQueryInitialized();
        return ((BaseDataStrategy) strategy).getAggregatedField( this, measure);
    }

    @Override
    public AdhocField getFieldForName(String name) throws Exception {
    	checkQueryInitialized();
        return ((BaseDataStrategy) strategy).getFieldForName( this, name);
    }

    @Override
    public List<AdhocField> getUnrolledFieldList() throws Exception {
    	checkQueryInitialized();
        return ((BaseDataStrategy) strategy).getUnrolledFieldList(this);
    }

    /**
     * Lookups use columnMap keys, which are query column names, not the mapped output names.
     */
    public boolean queryHasField(String name) throws Exception {
    	checkQueryInitialized();
        return columnMap.containsKey(name);
    }

    /**
     * Registers a query column under mapFrom; a later call with the same mapFrom replaces the
     * earlier mapping.
     */
    public void addQueryField(String mapFrom, String mapTo, String type) throws Exception {
    	checkQueryInitialized();
        this.columnMap.put(mapFrom, new AdhocField(mapTo, type));
    }

    public void addQueryField(String name, String type) throws Exception {
        this.addQueryField(name, name, type);
    }
    
    public void removeQueryField(String name) throws Exception {
    	checkQueryInitialized();
        this.columnMap.remove(name);
    }
    
    public AdhocField getQueryField(String name) throws Exception {
    	checkQueryInitialized();
        return this.columnMap.get(name);
    }

    /**
     * Translates a query column to its output name; an unmapped name, or any exception while
     * building the query, returns the input unchanged instead of throwing.
     */
    public String mapQueryColumn(String queryColumnName)
    {
        try {
            checkQueryInitialized();
            AdhocField mappedField = this.columnMap.get(queryColumnName);
            if (mappedField == null) {
                return queryColumnName;
            } else {
                return mappedField.getName();
            }
        } catch (Exception e) {
            return queryColumnName;
        }
    }
    
    /**
     * Returns the live key set, so removing a name through it also drops that mapping.
     */
    protected Set<String> getQueryColumns() throws Exception {
    	checkQueryInitialized();
        return this.columnMap.keySet();
    }

    void setQuery(QueryImpl query) {
        this.query = query;
    }

    public QueryImpl getQuery() throws Exception {
        return getQuery(false);
    }

    /**
     * Returns the held query whichever flag is given; it is null until setQuery is called.
     */
    QueryImpl getQuery(boolean withParams) throws Exception {
        return query;
    }

    @Override
    public ExpressionEvaluator getExpressionEvaluator() throws Exception {
        // The evaluator comes from the current query's schema, so the query must already be set;
        // updateParameters uses the strategy's schema instead.
        return getQuery().getSchema().getEvaluator();
    }

    /**
     * Every value is stored in the query parameters, but only values the evaluator accepts are
     * also set on the evaluator.
     */
    public void updateParameters(Map<String, AdhocParameter> adhocParams) {
        ExpressionEvaluator evaluator = ((CommonDomainDataStrategy) strategy).getSchema().getEvaluator();

        for (Map.Entry<String, AdhocParameter> entry : adhocParams.entrySet()) {
            Object value = entry.getValue().getValue();
            if (evaluator.supportsParameterValue(value)) {
                evaluator.setParameter(entry.getKey(), value);
            }
            getQueryParameters().put(entry.getKey(), value);
        }
    }

    public void setDoGroupQueryTested(boolean doGroupQueryTested) {
        this.doGroupQueryTested = doGroupQueryTested;
    }

    public boolean isDoGroupQueryTested() {
        return doGroupQueryTested;
    }

    public boolean isDoUnionQuery() {
        return doUnionQuery;
    }

    protected List<HybridCalculation> getHybridCalculations() {
        return hybridCalculations;
    }

    public Optional<HybridCalculation> getGroupCalculation(String name) {
        // Returns the first GroupCalculation whose name equals the given one, with null matching
        // null, or empty if there is none.
        return hybridCalculations.stream().filter(calc -> calc instanceof GroupCalculation).filter(calc -> Objects.equals(calc.getName(), name)).findFirst();
    }

    protected void addHybridCalculation(HybridCalculation calc) {
        // init runs before the calculation joins the list.
        calc.init();
        hybridCalculations.add(calc);
    }

    public ColumnCalculation addAggregateTransformer(AggregateInfo aggInfo, GenericDataSet queryDS, CommonDomainDataStrategy strategy)
    {
        // A transformer is made once per AggregateInfo; later calls with an equal key return the
        // cached one and add no second hybrid calculation.
        ColumnCalculation xform = aggregateTransformers.get(aggInfo);
        if (xform == null)
        {
            xform = strategy.getAggregateTransformer(queryDS, aggInfo, this);
            aggregateTransformers.put(aggInfo, xform);

            addHybridCalculation(xform);
        }
        return xform;
    }

    /**
     * Filters are matched by their text. For example, if one calculation has base filter x > 1 and
     * another has memory filter x > 1, the second memory filter is set to null because that
     * condition is already a base query filter. The live list is returned and the change persists.
     */
    public List<HybridCalculation> getCalcsWithConsolidatedFilters() throws Exception
    {
        // drop memory filters that are already applied as the base query filter of some calculation
        final Set<String> baseFilters = new HashSet<String>();
        for(final HybridCalculation calc : hybridCalculations)
        {
            if( calc.getBaseQueryFilter()!=null )
            {
                baseFilters.add( calc.getBaseQueryFilter().toString() );
            }
        }

        for(final HybridCalculation calc : hybridCalculations)
        {
            if(
                    calc.getMemoryFilter()!=null &&
                            baseFilters.contains(
                                    calc.getMemoryFilter().toString()) )
            {
                calc.setMemoryFilter(null);
            }
        }

        return hybridCalculations;
    }


    public Map<AggregateInfo, ColumnCalculation> getAggregateTransformers() {
        if (this.aggregateTransformers == null) {
            throw new RuntimeException("getAggregateTransformers() called before initAggregateTransformers()");
        }

        return this.aggregateTransformers;
    }

    @Override
    public String getQueryText() throws Exception {
        return getQueryText(false);
    }

    @Override
    public String getQueryText(boolean withParams) throws Exception {
        // Text is built from a query that the strategy prepares with or without parameters, then
        // serialized to XML by the semantic layer factory.
        QueryImpl q =  ((CommonDomainDataStrategy) strategy).getQueryForText(this, withParams);
    	SemanticLayerFactory f = ((CommonDomainDataStrategy) strategy).getSemanticLayerFactory();
        return f.getXMLFromQuery(q);
    }

    @Override
    public String getQueryNativeString() {

        try {
            String query = null;
            // A fresh resolver context is bound to the default data set so that its source can be
            // resolved, and it is closed in finally whether or not resolution works.
            DataSourceResolver dsContext = ((CommonDomainDataStrategy) strategy).getSchema().newContext();

            try {
                AbstractSemanticLayerDataSet dataSet = this.getQuery().getSchema().getDefaultDataSet();
                if (dataSet != null) {
                    dataSet.setDataSourceResolver(dsContext);

                    GenericDataSet src = dataSet.getSource();
                    if (src != null) {
                        // The native string is the source data set's key; it stays null when there
                        // is no default data set or no source.
                        query = src.getDatasetKey();

                        if (log.isDebugEnabled()) {
                            log.debug("Native query: " + query);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are logged and swallowed, so the method returns null instead of
                // throwing.
                log.warn("error while trying to retrieve query native string");
            } finally {
                dsContext.closeDataSourceServices();
            }

            return query;
        } catch (Throwable e) {
            throw e;
        }
    }

    public boolean isInMemorySorting() {
        return inMemorySorting;
    }

    public void setInMemorySorting(boolean inMemorySorting) {
        this.inMemorySorting = inMemorySorting;
    }

    public String getDiscriminatorColumnName() {
        return discriminatorColumnName;
    }

    public void setDiscriminatorColumnName(String discriminatorColumnName) {
        this.discriminatorColumnName = discriminatorColumnName;
    }

    public void setDoGroupQuery(boolean doGroupQuery) {
        this.doGroupQuery = doGroupQuery;
    }

    @Override
    public boolean isDoGroupQuery() {
        return doGroupQuery;
    }

    public void setDoUnionQuery(boolean doUnionQuery) {
        this.doUnionQuery = doUnionQuery;
    }

    @Override
    protected List<SubFilter> getInitialSubFilterList() {
        return ((CommonDomainDataStrategy)strategy).getInitialSubFilterList(this);
    }

    @Override
    public String getAggregateFunction(AdhocColumn measure) {
        return ((BaseDataStrategy)strategy).getAggregateFunction(measure, this);
    }



    @Override
    public String[] getAggregateFieldNames(AdhocColumn measure) throws Exception {
        return ((BaseDataStrategy)strategy).getAggregateFieldNames(measure, this);
    }

    @Override
    public String getAggregateFieldName(AdhocColumn measure) throws Exception {
        return ((BaseDataStrategy)strategy).getAggregateFieldName(measure, this);
    }

    public int getDatasourceMaxRows() {
        return  ((CommonDomainDataStrategy) strategy).getDatasourceMaxRows(this);
    }

    @Override
    public void checkMaxRows(WorkingDataSet wds, int maxRows) {
        checkedMaxRows = true;
        // Compares the larger of the full and cached row counts with getDatasourceMaxRows.
        // Example: 1200 full rows and 800 cached rows against a maximum of 1000 gives 1200 > 1000,
        // so hitMaxRows becomes true.
        hitMaxRows = Math.max(wds.getFullRowCount(), wds.getCachedDataRowCount()) > getDatasourceMaxRows();
    }
    
    @Override
    public boolean hitMaxRows() {
    	// If the base limit cannot exceed the data source maximum, the limit cannot have been hit.
    	// Example: a limit of 500 with a maximum of 1000 returns false at once.
    	if( baseDataSetLimit <= getDatasourceMaxRows() ) return false;
        
        // Otherwise checkMaxRows must have run first, or this throws.
        if (! checkedMaxRows) {
            throw new IllegalArgumentException("called hitMaxRows() before we ran the query");
        }

        return hitMaxRows;

    }

	public void setBaseDataSetLimit(int baseDataSetLimit) {
		this.baseDataSetLimit = baseDataSetLimit;
	}
    
    
}
