package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetCacheOptions;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionFieldNameGenerator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.OperatorDefinition;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.BaseQueryLevel;
import com.brirenex.commons.query.FlatQuery;
import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.JRQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.commons.semantic.impl.QueryFieldImpl;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.staging.DataStagingHelper;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.adapter.AggregatedAdhocQueryField;
import com.brirenex.ji.adhoc.metadata.AdhocDomainMetadata;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.query.AbstractQuery;
import com.brirenex.ji.adhoc.query.AdhocFlatQuery;
import com.brirenex.ji.adhoc.query.AdhocMultiAxisQuery;
import com.brirenex.ji.adhoc.query.AdhocMultiLevelQuery;
import com.brirenex.ji.adhoc.query.AdhocQueryField;
import com.brirenex.ji.adhoc.query.AdhocUniqueMeasureNameGenerator;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.query.GroupsLevel;
import com.brirenex.ji.adhoc.query.QueryFilterOptimizer;
import com.brirenex.ji.adhoc.service.AdhocDiagnosticSnapshotsService;
import com.brirenex.ji.adhoc.strategy.calc.AggregateInfo;
import com.brirenex.ji.adhoc.strategy.calc.ColumnCalculation;
import com.brirenex.ji.adhoc.strategy.calc.DetailGroupCalculation;
import com.brirenex.ji.adhoc.strategy.calc.FullMemoryGroupCalculation;
import com.brirenex.ji.adhoc.strategy.calc.FullPushdownExpressionTransformer;
import com.brirenex.ji.adhoc.strategy.calc.FullPushdownGroupCalculation;
import com.brirenex.ji.adhoc.strategy.calc.GroupCalculation;
import com.brirenex.ji.adhoc.strategy.calc.GroupExpressionCalculation;
import com.brirenex.ji.adhoc.strategy.calc.HybridCalculation;
import com.brirenex.ji.adhoc.strategy.calc.SortCalculation;
import com.brirenex.ji.adhoc.strategy.calc.SortExpressionCalculation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.ReportContext;

import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Subclasses supply only the base query data set through getBaseQueryDataSet; every other step of
 * query building, pushdown choice and data fetching is shared here and works with whatever data
 * set they return.
 */
public abstract class CommonDomainDataStrategy extends BaseDataStrategy {
    public static final Logger log = LogManager.getLogger(CommonDomainDataStrategy.class);
    
    /**
     * Gates the union query in doGroupQuery: while it is false, a compiled query can still group
     * in the database but never becomes a union query; setUnionQuerySupported clears the cached
     * decision of a query when this value changes.
     */
    private boolean isUnionQuerySupported = true;

    /**
     * Aggregate configurations consulted by doGroupQuery to decide whether an aggregate function
     * can run through the union query; they are looked up by name through aggregateConfigMap.
     */
    private List<AggregateConfig> aggregateConfigs = new ArrayList<AggregateConfig>();
    /**
     * Built from aggregateConfigs on the first getAggregateConfig call and kept afterwards, so
     * configurations must be set before the first lookup to be seen.
     */
    private Map<String, AggregateConfig> aggregateConfigMap;

    private boolean wasInterrupted;
    @Override
    public boolean wasInterrupted() {
    	return wasInterrupted;
    }

    private boolean applyQueryFilterInMemory = false;
    private boolean applyDynamicFilterInMemory = true;
    private boolean applySecurityFilterInMemory = true;
    /**
     * Read by getMaxQueryRows: when true the base query is asked for the whole data set size
     * instead of the requested row count.
     */
    private boolean filterInMemoryRequired = false;
    /**
     * When true, applyCalcsToBaseQuery never pushes the row limit into the base query and
     * ungrouped group columns use FullMemoryGroupCalculation instead of DetailGroupCalculation.
     */
    private boolean loadEntireDatasetToMemory = false;
    private ConfigurationObject configuration;
    /**
     * When true, getQuery never reuses the topic's original domain query and always builds the
     * query in createQuery.
     */
    private boolean ignoreResources;

    public ProfileAttributesResolver getProfileAttributesResolver() {
		return profileAttributesResolver;
	}

	public void setProfileAttributesResolver(
			ProfileAttributesResolver profileAttributesResolver) {
		this.profileAttributesResolver = profileAttributesResolver;
	}

	/**
	 * Optional extra calculation; when present createQuery sets it up against the base data set
	 * and registers it after the group and sort calculations.
	 */
	private HybridCalculation customCalculation;
    private ProfileAttributesResolver profileAttributesResolver;
    private RepositoryService repository;

    
    public RepositoryService getRepository() {
		return repository;
	}

	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}

	private AdhocDiagnosticSnapshotsService adhocDiagnosticSnapshotsService;

    /**
     * Turns doShortCircuitInOperatorWithEmptyList on or off; with it off, filters reach the data
     * set unchanged.
     */
    private boolean shortCircuitInOperatorWithEmptyList = true;

    /**
     * Passed to the data set cache and to memory data sets in getWorkingDataSet so cache state
     * changes can be reported; null means no listener.
     */
    private CachedData.StateListener cacheListener = null;

    /**
     * Row limits sent to the base query are rounded up to a multiple of this value: a limit of
     * 2500 becomes 3000, while 3000 stays 3000.
     */
    public static int PREFETCH_SIZE = 1000;
    
    @Override
    public ExpressionEvaluator getExpressionEvaluator() throws Exception {
        // The evaluator of the schema held under "slSchema", which getQuery may have replaced with
        // the original domain query's schema.
        return getSchema().getEvaluator();
    }

    @Override
    public Query getValueQuery(String fieldName, Map<String, Object> queryParams) {
        // Unlimited members and no filter; Integer.MAX_VALUE is kept as is by the four-argument
        // form, so no extra row is requested.
        return getValueQuery(fieldName, Integer.MAX_VALUE, null, queryParams);
    }

    @Override
    public Query getValueQuery(String fieldName) {
        return getValueQuery(fieldName, Integer.MAX_VALUE, null,Collections.EMPTY_MAP);
    }

    @Override
    public Query getValueQuery(String fieldName, int maxMembers, Expression filterExpression) {
        return getValueQuery(fieldName, maxMembers, filterExpression, Collections.EMPTY_MAP);
    }

    /**
     * Builds a flat query that groups and sorts ascending on a single field, so each distinct
     * value comes back once and in order.
     */
    public Query getValueQuery(String fieldName, int maxMembers, Expression filterExpression, Map<String, Object> queryParams) {
        AdhocFlatQuery q = new AdhocFlatQuery();
        // Asks for one row beyond maxMembers, so a caller can see that more values exist:
        // maxMembers 100 gives a limit of 101. Integer.MAX_VALUE is left unchanged because adding
        // one would overflow to a negative number.
        int limit = maxMembers < Integer.MAX_VALUE ? maxMembers + 1 : maxMembers;
        q.setMaxReturnedRows(limit);
        q.setParameters(queryParams);
        // get the "top level" id for this field (it might be in a folder)
        AdhocMetadata adhocMetadata = getAdhocData();
        // The attribute/measure change below is made on a copy, so the shared metadata keeps its
        // own definition of the field.
        adhocMetadata = adhocMetadata.clone();
        adhocMetadata.changeFieldAttributeOrMeasure(fieldName, false, false);
        
        // The group is looked up on the changed copy, so it carries the kind set on the line
        // above.
        Field f = adhocMetadata.findField(fieldName);
        q.addGroup(f);
        q.addSortField(new AdhocTableSortField(fieldName, true));
        try {
            if (filterExpression != null) {
                // The filter text is optimized against the changed copy, so it sees the field in
                // the same form as the group.
                QueryFilterOptimizer queryFilterOptimizer = new QueryFilterOptimizer(adhocMetadata, filterExpression.toString());
                q.setOptimizedFilter(queryFilterOptimizer.getOptimizedQueryFilter());
            }
            return q;
        } catch (Exception e) {
            // Only the cause of the exception is wrapped, so the outer exception from the
            // optimizer is not part of the chain.
            throw new RuntimeException("Cannot create optimized query", e.getCause());
        }
    }

    /**
     * Column list of a flattened view for flat and multi-level execution queries, one AdhocField
     * per column with its properties copied; any other query kind gives an empty list.
     */
    private List<AdhocField> getFlattenedFieldList(CompiledQuery cq) {
        List<AdhocField> fieldList = new ArrayList<AdhocField>();
        DataSet flattenedWDS ;
        if (cq.getExecutionQuery() instanceof AdhocFlatQuery) {
            flattenedWDS = new FlattenedWorkingDataSet((AdhocFlatQuery)cq.getExecutionQuery());
        } else if (cq.getExecutionQuery() instanceof MultiLevelQuery) {
            flattenedWDS = new FlattenedWorkingDataSet((MultiLevelQuery)cq.getExecutionQuery());
        } else {
            flattenedWDS = null;
        }
        if (flattenedWDS != null) {
            for (ColumnInfo c : flattenedWDS.getColumnInfoList()) {
                AdhocField field = new AdhocField(c.getName(), c.getType());
                field.setPropertyMap(c.getPropertyMap());
                fieldList.add(field);
            }
        }
        return fieldList;
    }

    @Override
    public List<AdhocField> getFieldList(CompiledQuery cq) throws Exception {
        List<AdhocField> fieldList = new ArrayList<AdhocField>();
        try {
            ((CompiledDomainQuery)cq).getQuery();
            // check for flattened
            if (shouldFlatten((CompiledDomainQuery)cq)) {
                return getFlattenedFieldList(cq);
            }
            for (String queryColumnName : ((CompiledDomainQuery)cq).getQueryColumns()){
            	fieldList.add(new AdhocField(((CompiledDomainQuery)cq).getQueryField(queryColumnName)));
            }
            return fieldList;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public List<Object> getFieldValues(String fieldName, int maxNumber, Expression filterExpression, Map<String, Object> queryParams) throws Exception {
        Field field = getAdhocData().findField(fieldName);
        if (field == null) {
          // A name that is not found is matched as a suffix: "city" matches "store.city". The
          // first match in field list order wins and replaces fieldName, so the value query and
          // the column read below use the full name.
          Iterator fieldIterator = getAdhocData().getFieldList().iterator();
          while (fieldIterator.hasNext()) {
            AdhocField f = (AdhocField) fieldIterator.next();
            if (f.getName().endsWith("." + fieldName)) {
              field = f;
              fieldName = f.getName();
              break;
            }
          }
        }
        if (field.getType().equals("java.lang.Boolean")) {
            List<Object> values = new ArrayList<Object>();
            // Boolean fields always yield exactly true and false, without running a query.
            values.add(true);
            values.add(false);
            return values;
        }
        // Extra report parameters are copied first and the caller's parameters afterwards, so on a
        // duplicate key the caller's value wins.
        Map<String, Object> queryParamsClone = new HashMap<String, Object>();
        if (!MapUtils.isEmpty(getAdhocData().getExtraReportParameters())) {
        	queryParamsClone.putAll(getAdhocData().getExtraReportParameters());
        }
        if (!MapUtils.isEmpty(queryParams)) {
        	queryParamsClone.putAll(queryParams);
        }
        Query fieldValueQuery = getValueQuery(fieldName, maxNumber, filterExpression,queryParamsClone);
        CompiledQuery cq = compile(fieldValueQuery);
        WorkingDataSet wds = cq.getWorkingDataSet();
        Set<Object> fieldValues = new LinkedHashSet<Object>();
        DataSetIterator iterator = wds.getTopLevelIterator();
        try {
            // next() is evaluated before the count test, so the loop reads at most maxNumber rows.
            // The LinkedHashSet drops repeated values and keeps them in the order the sorted query
            // returned them.
            for (int count = 0; iterator.next()
                    && count < maxNumber; count++) {
                fieldValues.add(iterator.getObject(fieldName));
            }
        } catch (DataSetException e) {
            throw new Exception(
                    "DataSetException thrown iterating value data set for id "
                            + fieldName, e);
        } finally {
            // The iterator is closed even when reading fails.
            iterator.close();
        }
        return new ArrayList<Object>(fieldValues);
    }

    @Override
    public List<Object> getFieldValues(String fieldName, int maxNumber, Expression filterExpression) throws Exception {
        return getFieldValues(fieldName, maxNumber, filterExpression, Collections.EMPTY_MAP);
    }

    @Override
    protected void initDataSourceService() {
        if (dataSourceServiceInitted) return;

            AdhocTopicMetadata topicMetaData = (AdhocTopicMetadata) getAdhocData();
            getDataSourceParameters().put("slFactory", topicMetaData.getSemanticLayerFactory());
            getDataSourceParameters().put("slSchema", topicMetaData.getSchema());

        // this is so that the original case of id attributes specified in the olap query are not converted to upper
        getDataSourceParameters().put("LEAVE_ORIGINAL_CASE_FOR_IDS", true);
        getDataSourceParameters().put("datasourceURI", getAdhocData().getDataSourceURI());
        dataSourceServiceInitted = true;
    }

    @Override
    void initParameters(CompiledQuery cq) {
        super.initParameters(cq);
        ExpressionEvaluator eval = getSchema(true).getEvaluator();
        ExpressionEvaluator fieldEval = getAdhocData().getFieldExpressionEvaluator();
        for (Map.Entry<String, Object> entry : ((CompiledDomainQuery)cq).getAllReportParameters().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JRValueParameter) {
                value = ((JRValueParameter) value).getValue();
            }
            String type = getAdhocData().getQueryParameterType(entry.getKey());
            if (eval.supportsParameterValue(value)) {
                eval.setParameter(entry.getKey(), value, type);
            }
            if (fieldEval.supportsParameterValue(value)) {
                fieldEval.setParameter(entry.getKey(), value, type);
            }
        }

    }

    // Replaces IN conditions against an empty or null parameter value with an always-true condition.
    public Expression doShortCircuitInOperatorWithEmptyList(ExpressionEvaluator eval, Expression originalFilter) {
        if (!isShortCircuitInOperatorWithEmptyList()) {
            return originalFilter;
        }

        return new ExpressionTransformerImpl(eval) {
            public Expression get(In in) {
                Expression rhs = in.getRHS();
                // find INs like: [Store].[City] IN @{infoAttribute:cityNotExisting}
                if (rhs instanceof ParameterVariable) {
                    boolean doShortCircuit = false;
                    Expression ve = ((ParameterVariable) rhs).getValueExpression();
                    // handle IN @{seq}, where seq is an empty sequence
                    if (ve instanceof ExpressionList) {
                        ExpressionList el = (ExpressionList) ve;
                        if (el.getMembers().isEmpty()) {
                            doShortCircuit = true;
                        }
                    }
                    // handle IN @{x} where x == null
                    else if (ve.getValue() == null) {
                        doShortCircuit = true;
                    }
                    // do the short circuit logic
                    if (doShortCircuit) {
                        Expression one = getExpressionEvaluator().getLiteral(1);
                        return getExpressionEvaluator().getOperator("equals", new Expression[] {one, one});
                    }
                }
                return in;
            }
        }.get(originalFilter);
    }

    /**
     * Rewrites the data set's filter in place; a data set without a filter is left alone. It is
     * called from createMemoryDataSetFromSource with the schema evaluator.
     */
    protected void doAllFilterTransform(ExpressionEvaluator evaluator, AbstractSemanticLayerDataSet dataSet) {
        Expression filter = dataSet.getFilter();
        if (filter != null) {
            dataSet.setFilter(doShortCircuitInOperatorWithEmptyList(evaluator, filter));
        }
    }

    /**
     * Sets parameter values on the schema evaluator only and passes no type, unlike
     * initParameters, which also updates the field expression evaluator and supplies the metadata
     * type.
     */
    public void updateParameters(Map<String, AdhocParameter> adhocParams) {
        ExpressionEvaluator evaluator = getSchema().getEvaluator();
        for (Map.Entry<String, AdhocParameter> entry : adhocParams.entrySet()) {
            Object value = entry.getValue().getValue();
            if (evaluator.supportsParameterValue(value)) {
                evaluator.setParameter(entry.getKey(), value);
            }
        }
    }

    public SchemaImpl getSchema() {
        return getSchema(false);
    }

    /**
     * Reads "slSchema" from the data source parameters; once getQuery keeps an original domain
     * query, this returns that query's schema.
     */
    public SchemaImpl getSchema(boolean skipInit) {
    	return (SchemaImpl)getDataSourceParameters().get("slSchema");
    }

    private SemanticLayerFactory semanticLayerFactory;
    /**
     * A factory injected with setSemanticLayerFactory takes precedence over the one
     * initDataSourceService stored in the data source parameters.
     */
    protected SemanticLayerFactory getSemanticLayerFactory() {
        if (semanticLayerFactory != null) return semanticLayerFactory;
        return (SemanticLayerFactory) getDataSourceParameters().get("slFactory");
    }

    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    public QueryImpl getQuery(CompiledDomainQuery cq) throws Exception {
        return getQuery(false, cq);
    }

    /**
     * With parameters, a fresh query is always built and no cached one is returned, because
     * parameter values can change from one call to the next. createQuery also stores its result on
     * the compiled query.
     */
    public QueryImpl getQuery(boolean withParams, CompiledDomainQuery cq) throws Exception {
        if (withParams) {
            return createQuery(withParams, cq); // don't keep anything as parameters will vary
        }
        // The first query built for a compiled query is reused by later calls without parameters.
        if (cq.getQuery() != null) {
            return cq.getQuery();
        }
        // if the Topic is based on a Jasper Reports Domain, derive the new semantic query
        // from the original query. This insures that the report schema advanced settings, like
        // aggregateExpression, will be preserved.
        if (isOriginalQueryADomainQuery() && !ignoreResources) {
            // Parameters are set before the original query XML is parsed. slSchema is replaced by
            // the original query's schema only when that query is kept: a query without a default
            // data set (a topic's plain domain query) has an evaluator that resolves no field, so
            // getSchema() stays the topic's schema, also for the createQuery fallback.
            initParameters(cq);
            QueryImpl origQuery = getOriginalQuery(cq);
            origQuery.setBaseSchema(getSchema());
			AbstractSemanticLayerDataSet ds = origQuery.getSchema().getDefaultDataSet();
			// A reference data set is resolved to the data set it points to before its columns are
			// checked.
			if ((Object) ds instanceof DataSetReference) {
				ds = (((DataSetReference) (Object) ds).resolveReferencesEntry());
			}
            // The original query is kept only when it has a default data set and checkColumnMap
            // accepts its columns; otherwise the query is built from scratch as for any other
            // topic.
            if (ds != null && checkColumnMap(origQuery, ds, cq)) {
                // The schema is replaced both in the strategy's data source parameters and in the
                // compiled query's report parameters, so later getSchema calls and the query's own
                // parameters agree.
                getDataSourceParameters().put("slSchema", origQuery.getSchema());
                cq.putReportParameter("slSchema", origQuery.getSchema());
                cq.setQuery(origQuery);
                // Only aggregate transformers are registered on this path; no filter, group or
                // sort calculations are added, because the original query keeps its own settings.
                initAggregateTransformers(ds, cq);
            } else {
                createQuery(withParams, cq);
            }
        } else {
            createQuery(withParams, cq);
        }
        return cq.getQuery();
    }

    /**
     * True only for a topic that is not a semantic layer domain topic and whose query language is
     * "sl" or "domain".
     */
    public boolean isOriginalQueryADomainQuery() {
        if (!isTopicMetadata()) {
            return false;
        }
        if (isAdhocDomainMetadata()) {  // semantic layer topic
            return false;
        }
        String language = getAdhocTopicData().getQueryLanguage();
        return language != null && (language.equals("sl") || language.equals("domain"));
    }

    public boolean isTopicMetadata() {
        return getAdhocData() instanceof AdhocTopicMetadata;
    }


    public boolean isAdhocDomainMetadata() {
        return getAdhocData() instanceof AdhocDomainMetadata;
    }


    /**
     * Parses the topic's query text as semantic-layer XML against the current schema; it returns
     * null when the topic is not based on a domain query.
     */
    public QueryImpl getOriginalQuery(CompiledQuery cq) throws Exception {
        if (!isOriginalQueryADomainQuery()) {
            return null;
        }
        return (QueryImpl) getSemanticLayerFactory().getQueryFromXML(
                getAdhocTopicData().getQueryText(), getSchema());
    }

    @Override
    public CompiledQuery compile(Query queryInput) throws Exception {
        return doCompile(queryInput, null, isWrap(), true);
    }

    @Override
    public CompiledQuery compile(Query queryInput, Map<String, Object> reportParameters) throws Exception {
        return doCompile(queryInput, reportParameters, isWrap(), true);
    }

    @Override
    public CompiledQuery compile(Query queryInput, Map<String, Object> reportParameters, boolean wrap) throws Exception {
        return doCompile(queryInput, reportParameters, wrap, true);
    }

    @Override
    public CompiledQuery compile(Query queryInput, boolean wrap, boolean compileNow) throws Exception {
        return doCompile(queryInput, null, wrap, compileNow);
    }

    /**
     * withParams is true only when the query carries a non-empty parameter map, and it decides in
     * getQuery whether a cached query can be reused. With compileNow false, the semantic query is
     * built later, on the first getQuery call.
     */
    private CompiledQuery doCompile(Query queryInput, Map<String, Object> reportParameters, boolean wrap, boolean compileNow) throws Exception {
        boolean withParams = queryInput != null && queryInput.getParameters() != null && !queryInput.getParameters().isEmpty();

        // The query is normalized against the metadata before the compiled query is created, so
        // the compiled query starts from the normalized fields.
        queryInput.normalize(getAdhocData());
        CompiledDomainQuery cq = new CompiledDomainQuery(queryInput, this, reportParameters, wrap, compileNow);
        if (compileNow) {
            getQuery(withParams, cq);
        }
        return cq;
    }

    /**
     * The order of the steps matters. Filter calculations are registered before
     * initAggregateTransformers because that call runs doGroupQuery, which reads the memory
     * filters of the registered calculations. Group calculations come afterwards because they
     * choose their class from the cached union and group decision.
     */
    public QueryImpl createQuery(boolean withParams, CompiledDomainQuery cq) throws Exception {
        cq.beginInitialize();
        initParameters(cq);
        AbstractSemanticLayerDataSet queryDS = getBaseQueryDataSet(cq);
        addFilterCalculations(queryDS, withParams, cq);
        initAggregateTransformers(queryDS, cq);
        if (cq.getExecutionQuery() != null) {
            for (AdhocGroup group : ((AbstractQuery)cq.getExecutionQuery()).getRowGroups()) {
                addGroupCalculation(queryDS, group, GroupDefinition.GroupOrientation.ROW_GROUP, cq);
            }
            for (AdhocGroup group : ((AbstractQuery)cq.getExecutionQuery()).getColumnGroups()) {
                addGroupCalculation(queryDS, group, GroupDefinition.GroupOrientation.COLUMN_GROUP, cq);
            }
        }
        if (cq.isDoUnionQuery()) {
            // The union query needs a discriminator column that tells which union branch a row
            // came from, so it is added to the base data set and to the query fields.
            addDiscriminatorColumn(queryDS, cq);
        }
        // add calculations for queryDS
        if (cq.getExecutionQuery() != null && !cq.isDoUnionQuery()) {
            boolean sortInMemoryRequired = isSortInMemoryRequired(cq);
            cq.setInMemorySorting(sortInMemoryRequired);
            for (AdhocTableSortField sortField : ((AbstractQuery)cq.getExecutionQuery()).getSortFields()) {
                addSortCalculation(queryDS, sortField, cq);
            }
        }
        HybridCalculation customCalc = getCustomCalculation();
        if (customCalc != null) {
            customCalc.setup(this, queryDS.getExpressionEvaluator(), queryDS);
            cq.addHybridCalculation(customCalc);
        }
        applyCalcsToBaseQuery(queryDS, cq);
        // create memory data set to wrap base query
        MemoryDataSet memDS;
        // A base data set with no result columns is replaced by a null data set that carries only
        // the constant fields of the calculations.
        if (queryDS.getResultSetColumnList().isEmpty()) {
            memDS = (NullDataSet)getSchema().createDataSet("null");
            applyConstantFieldsToMemoryDataSet(memDS, cq);
        } else {
            memDS = createMemoryDataSetFromSource(queryDS, cq);
            applyCalcsToMemoryDataSet(memDS, cq);
        }
        // wrap the memory dataSet in a normalized SLQuery
        QueryImpl newQuery = new QueryImpl();
        newQuery.setBaseSchema(getSchema());

        // Calculated fields of the query become query fields before the field list below is built,
        // so they are part of the new query.
        for (AdhocField field : getCalculatedFields(cq)) {
        	cq.addQueryField(field.getName(), field.getType());
        }
        
        // The memory data set is the new query's only resource and is registered under id
        // "default".
        memDS.setId("default");
        newQuery.addResource(memDS);

        List<QueryField> newQueryFields = new ArrayList<QueryField>();
        // Each query column is mapped to its resource column in the memory data set; a calculated
        // metadata field also carries its expression.
        for (String fieldName : cq.getQueryColumns()) {
			QueryFieldImpl field = new QueryFieldImpl();
			field.setId(fieldName);
			field.setResourceId(cq.mapQueryColumn(fieldName));
			AdhocField adhocField = (AdhocField) getAdhocData().findField(fieldName);
			if (adhocField != null && adhocField.isCalculated()) {
				field.setExpression(adhocField.getExpression());
			}
			newQueryFields.add(field);
		}
        newQuery.setQueryFields(newQueryFields);

        cq.setQuery(newQuery);
        cq.endInitialize();
        return newQuery;
    }

    /**
     * Lets every hybrid calculation change the base query, then sets the row limit of the base
     * query. The requested limit is pushed down only if loading everything into memory is off,
     * every calculation allows it, and the limit is below the data source maximum.
     */
    protected void applyCalcsToBaseQuery(AbstractSemanticLayerDataSet queryDS, CompiledQuery cq) throws Exception {
        boolean pushDownLimit = !isLoadEntireDatasetToMemory();
        for (HybridCalculation calc : ((CompiledDomainQuery)cq).getHybridCalculations()) {
            calc.applyToBaseQuery(queryDS);
            pushDownLimit &= calc.canPushDownLimit();
            if (log.isDebugEnabled()) calc.log();
        }
        if (pushDownLimit && cq.getExecutionQuery().getMaxReturnedRows() < ((CompiledDomainQuery)cq).getDatasourceMaxRows()) {
            int queryLimit = cq.getExecutionQuery().getMaxReturnedRows();
            // Rounding up to PREFETCH_SIZE: a requested 2500 rows gives 2500 % 1000 = 500, so the
            // base query fetches 3000 rows.
            int overFetch = queryLimit % PREFETCH_SIZE;
            if (overFetch > 0) queryLimit += PREFETCH_SIZE - overFetch;
            queryDS.setMaxRows(queryLimit);
        } else {
            // Without pushdown, the limit is one row past the data source maximum, so a result
            // larger than that maximum can be seen.
            queryDS.setMaxRows(((CompiledDomainQuery)cq).getDatasourceMaxRows() + 1);
        }
        ((CompiledDomainQuery)cq).setBaseDataSetLimit(queryDS.getMaxRows());
        log.debug("pushDownLimit = " + pushDownLimit + ", base query limit = " + queryDS.getMaxRows());
    }

    /**
     * Memory-side steps run in the order of the calculations with consolidated filters; the memory
     * data set is then capped at the requested row count, whatever the base limit was.
     */
    protected void applyCalcsToMemoryDataSet(MemoryDataSet memDS, CompiledQuery cq) throws Exception {
        for (HybridCalculation calc : ((CompiledDomainQuery)cq).getCalcsWithConsolidatedFilters()) {
            calc.applyToMemoryDataSet(memDS);
        }
        memDS.setMaxRows(cq.getExecutionQuery().getMaxReturnedRows());
    }

    /**
     * The null data set used for queries without result columns only needs the constant fields
     * from each calculation.
     */
    protected void applyConstantFieldsToMemoryDataSet(MemoryDataSet memDS, CompiledQuery cq) throws Exception {
        for (HybridCalculation calc : ((CompiledDomainQuery)cq).getCalcsWithConsolidatedFilters()) {
            calc.applyConstantFieldsToMemoryDataSet(memDS);
        }
    }

    /**
     * doGroupQuery runs first so the pushdown decision is cached before any transformer is
     * registered. Each aggregate measure then gets one transformer, and a second one when it has a
     * first-level function other than TimeBalanceDefault and a non-empty first-level expression.
     */
    protected void initAggregateTransformers(AbstractSemanticLayerDataSet queryDS, CompiledDomainQuery cq) throws Exception {
        doGroupQuery(queryDS, cq);
        if (cq.getExecutionQuery() != null) {
            List<AdhocField> allMeasures = ((AbstractQuery)cq.getExecutionQuery()).getAllMeasures();
            for (AdhocField f : allMeasures) {
                getAdhocData().initAggregateExpression(f);
                String type = f.getType();
                // A measure without a declared type takes the type of the base data set column
                // with its name; a measure that still has no type stops compilation with an
                // IllegalArgumentException.
                if (type == null) {
                    ColumnInfo ci = queryDS.getColumnInfo(f.getName());
                    if (ci != null) {
                        type = ci.getType();
                    }
                }
                if (type == null) {
                    throw new IllegalArgumentException("type null for field " + f.getName());
                }

                AggregateInfo aggInfo = new AggregateInfo(f.getId(),
                        f.getName(), type,
                        f.getAggregateFunction(), f.getAggregateExpression(), f.getExpression());
                cq.addAggregateTransformer(aggInfo, queryDS, this);

                // if we have some timebalance data at first level defined, than delegate them here also
                
                if (f.getAggregateFirstLevelExpression() != null && f.getAggregateFirstLevelFunction() != null && !f.getAggregateFirstLevelFunction().equals("TimeBalanceDefault") && !"".equals(f.getAggregateFirstLevelExpression())) {
                	// This transformer is keyed with the first-level function and expression,
                	// which is how getWorkingDataSetFieldTimeBalanceExpression finds it later.
                	AggregateInfo aggFirstLevelInfo = new AggregateInfo(f.getId(),
                			f.getName(), type,
                			f.getAggregateFirstLevelFunction(), f.getAggregateFirstLevelExpression(), f.getExpression());
                	cq.addAggregateTransformer(aggFirstLevelInfo, queryDS, this);
                }
            }
        }
    }

    /**
     * Finds the transformer registered for a measure by rebuilding its AggregateInfo key from the
     * field; it returns null when no transformer was registered under that key.
     */
    protected Expression getWorkingDataSetFieldExpression(AdhocField f, CompiledDomainQuery cq) {
        HybridCalculation xform = (HybridCalculation)cq.getAggregateTransformers().get(
                new AggregateInfo(f.getId(), f.getName(), f.getType(), f.getAggregateFunction(), f.getAggregateExpression(), f.getExpression()));
        return xform == null ? null : xform.getAggregateExpression();
    }

    /**
     * Same lookup as above, but keyed on the first-level function and expression, so it finds the
     * second transformer from initAggregateTransformers.
     */
    protected Expression getWorkingDataSetFieldTimeBalanceExpression(AdhocField f, CompiledDomainQuery cq) {
        HybridCalculation xform = (HybridCalculation)cq.getAggregateTransformers().get(
                new AggregateInfo(f.getId(), f.getName(), f.getType(), f.getAggregateFirstLevelFunction(), f.getAggregateFirstLevelExpression(), f.getExpression()));
        return xform == null ? null : xform.getAggregateExpression();
    }

    /**
     * The discriminator is a String column whose data set expression is its own name, as given by
     * the base data set.
     */
    private void addDiscriminatorColumn(AbstractSemanticLayerDataSet queryDS, CompiledDomainQuery cq) throws Exception {
        SemanticLayerField discriminatorField = new SemanticLayerField();
        discriminatorField.setName(queryDS.getDiscriminatorColumnName());
        discriminatorField.setType("java.lang.String");
        discriminatorField.setDataSetExpression(queryDS.getDiscriminatorColumnName());
        queryDS.addColumnInfo(discriminatorField);
        cq.addQueryField(queryDS.getDiscriminatorColumnName(), discriminatorField.getType());
    }

    protected abstract AbstractSemanticLayerDataSet getBaseQueryDataSet(CompiledQuery cq) throws Exception;

    /**
     * Transformer that wraps every variable of TIMESTAMP type in the operator named by the DATE
     * object type, so the variable is compared as a date; variables of any other type pass through
     * unchanged.
     */
    public static class TimestampToDate extends ExpressionTransformerImpl {

        public TimestampToDate(ExpressionEvaluator eval) {
            super(eval);
        }

        @Override
        protected Expression getVariable(Variable expr) {
            Variable var = (Variable) super.getVariable(expr);
            ObjectType type = var.getObjectType();
            if (type != null && type.equals(ObjectType.TIMESTAMP)) {
                return getExpressionEvaluator().getOperator(ObjectType.DATE.getType(), new Expression[] {var});
            }
            return var;
        }
    }

    QueryImpl getQueryForText(CompiledQuery cq, boolean withParams) throws Exception {
        return getQueryForText(cq, withParams, false);
    }

    /**
     * Delegates to the compiled query's own getQuery, with or without parameters.
     */
    protected QueryImpl getQueryForText(CompiledQuery cq, boolean withParams, boolean isValueQuery) throws Exception {
        try {
            return ((CompiledDomainQuery)cq).getQuery(withParams);
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public String getValueQueryText(Query valueQuery) throws Exception {
        CompiledQuery cq = compile(valueQuery);
        QueryImpl q = getQueryForText(cq, false, true);
        q.getEvaluator();
        if (((AbstractQuery)cq.getExecutionQuery()).getOptimizedFilter() != null) {
            q.setQueryFilterString(((AbstractQuery)cq.getExecutionQuery()).getOptimizedFilter().getAllFiltersExpression().toString());
        }
        for (AdhocGroup g : ((AdhocFlatQuery)valueQuery).getGroups()) {
            q.addGroup(g.getFieldName(), g.isAscending());
            q.addSortOrder(g.getFieldName(), g.isAscending());
        }
        return getSemanticLayerFactory().getXMLFromQuery(q, true);
    }



    @Override
    public String getQueryLanguage() {
        return "domain";
    }

    /**
     * Maps each query field id to a column of the data set. A domain query field uses its resource
     * id. For any other field, the last dot-separated part of the id is taken as a presentation
     * item id: "Product.ProductMinPrice" gives "ProductMinPrice". A field with a constant
     * expression maps to the item's resource id, any other field to its field id, and an item that
     * is not found maps the id to itself.
     */
    private Map<String, String> getColumnMap(com.brirenex.commons.semantic.Query query, CompiledQuery cq) {
        Map<String, String> columnMap = new HashMap<String, String>();
        for (QueryField qf : query.getQueryFields()) {
            if (qf.getResourceId() != null) {   // domain query field
                columnMap.put(qf.getId(), qf.getResourceId());
            } else {
            	String[] parts = qf.getId().split("\\.");  // try again to resolve this associated to dynamic template. eg:Product.ProductMinPrice
				String itemId = parts[parts.length-1];
				String fieldId;
				try {
					Item i = (Item) getSchema().getPresentationObjectById(itemId);
					if (i == null) {
						fieldId = qf.getId();
					} else {
						SemanticLayerField f = (SemanticLayerField) getSchema().getResourceObjectById(i.getResourceId());
						if (f.isConstantExpression()) {
							fieldId = i.getResourceId();
						} else {
							fieldId = f.getId();	
						}
					}
				} catch (IllegalArgumentException e) { // field is not found in schema, so put id as mapping, because its dynamic.
					fieldId = qf.getId();
				}
                columnMap.put(qf.getId(), fieldId);
            }
        }
        return columnMap;
    }

    /**
     * Accepts the original query when every mapping is an identity mapping, or when every mapped
     * column exists in the data set. With {a→a, b→x} and no column x, the method returns false and
     * getQuery builds a new query; an all-identity map passes even with missing columns. Each
     * missing column is logged as a warning.
     */
    private boolean checkColumnMap(com.brirenex.commons.semantic.Query query, AbstractSemanticLayerDataSet ds, CompiledQuery cq) {
        Map<String, String> columnMap = getColumnMap(query, cq);
        boolean isIdentityMapping = true;
        boolean fieldNotFound = false;
        for (Map.Entry<String, String> columnMapping: columnMap.entrySet()) {
        	if (!columnMapping.getValue().equals(columnMapping.getKey())) {
        		isIdentityMapping = false;
        	}
            if (ds.getColumnInfo(columnMapping.getValue()) == null) {
                String msg = "field not found in data set: \nitem id: " + columnMapping.getKey() + "\nresource id: " + columnMapping.getValue();
                log.warn(msg);

                fieldNotFound = true;
            }
        }
        return  (isIdentityMapping || !fieldNotFound);
    }

    @Override
    public WorkingDataSet getWorkingDataSet(CompiledQuery cq) throws Exception {
        return getWorkingDataSet(true, cq);
    }

    /**
     * Staging stays on only when the stage flag is set and neither the domain nor any of its data
     * sources refuses it. Any stage value other than TRUE, including null, is set to false.
     */
    private void setCachingOptionsStaging(AbstractSemanticLayerDataSet dataSet) throws Exception {
    	if (!Boolean.TRUE.equals(dataSet.getCacheOptions().getStage())) { // staging flag is not set for current domain ds
    		dataSet.getCacheOptions().setStage(false);
    		return;
    	}

		// check resource domain has parameterized staging, so we can not stage it against public scope.
    	
    	if ( dataSourceService != null && dataSourceService instanceof SemanticLayerDataSourceService) {    		
    		// The domain's schema is read from the repository as UTF-8 text and checked together
    		// with its target URI and the profile attribute resolver; if the check fails, staging
    		// is turned off.
    		SemanticLayerDataSourceImpl resourceDomain = (SemanticLayerDataSourceImpl)((SemanticLayerDataSourceService)dataSourceService).getSemanticLayerDataSource();
    		
    		if ( resourceDomain != null) {
	    		FileResourceData data = getSemanticLayerFactory().getRepository().getResourceData(null, resourceDomain.getSchema().getLocalResource().getURI()); 
	    		String rawSchema = new String(data.getData(), "UTF-8");
				if (!DataStagingHelper.isStagingValid(rawSchema, resourceDomain.getSchema().getTargetURI(), profileAttributesResolver) 
						&& dataSet.getCacheOptions().getStage() ) {
						log.error("Dataset will not be staged because it in public area with parameterized domain: " + resourceDomain.getURI());
						dataSet.getCacheOptions().setStage(false);
					return;
				}
    		}
    	}
    	
    	if (getSchema() != null) {
    		Map<String, ResourceReference> m= getSchema().getDatasources();
    		if (m != null) {
		    	for( Map.Entry<String, ResourceReference> ent : m.entrySet()) {
		    		ResourceReference ref = ent.getValue();
		    		Resource resource;
		    		String uri;
		    		// A local data source is checked as held by the schema; a referenced one is
		    		// loaded from the repository in the runtime execution context. The first data
		    		// source that fails the check turns staging off.
		    		if (ref.isLocal()) {
		    			resource = ref.getLocalResource();
	    				uri = resource.getURIString();
		    		} else {
		    			resource = repository.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), ref.getReferenceURI());
	    				uri = ref.getReferenceURI();
		    		}
		    		
					if (!DataStagingHelper.isStagingValid(resource, uri, profileAttributesResolver) 
						&& dataSet.getCacheOptions().getStage() ) {
		    			
						log.error("Dataset will not be staged because it uses parameterized datasource" + ref.getReferenceURI());
						dataSet.getCacheOptions().setStage(false);
						return;
					}
		    	}
    		}
    	}
    	
	}
    
    @Override
    public WorkingDataSet getWorkingDataSet(boolean withParams, CompiledQuery cq) throws Exception {
        initParameters(cq);
        QueryImpl q = getQuery(withParams, (CompiledDomainQuery)cq);
        AbstractSemanticLayerDataSet dataSet = q.getSchema().getDefaultDataSet();
        dataSet = dataSet.resolveReferencesEntry();

        Map reportParameters = ((CompiledDomainQuery)cq).getAllReportParameters();
        
        setCacheOptionsFromParameters(dataSet, reportParameters);
        
        dataSet.setParameterValues(reportParameters);

        propagateParameterTypes(dataSet);

        // setCachingOptionsStaging forbids staging when the domain or one of its data sources is parameterized
        setCachingOptionsStaging(dataSet);

        adhocDiagnosticSnapshotsService.setDiagnosticCacheOptions(getAdhocData().getReportURI(), reportParameters, getProperties(), dataSet.getCacheOptions());

        // A fresh data source resolver is given to the data set; it is closed in the finally
        // block, whichever way the method ends.
        DataSourceResolver dsContext = getSchema().newContext();
        dataSet.setDataSourceResolver(dsContext);

        WorkingDataSet wds = null;
        try {
            // A data set that is not a memory data set is served straight from the data set cache
            // and returns here. Its columns are renamed through the column map and its row count
            // is checked, but applyStateToWorkingDataSet and saveKeys do not run on this path.
            if (!(dataSet instanceof MemoryDataSet)) {
                CacheableDataSet cacheableDS = (CacheableDataSet) dataSet;
                wds = getAdhocEngine().getDataSetCache().getWorkingDataSet(
                        cacheableDS, getCacheListener(), null, cq.getExecutionQuery());
                wds = wds.mapColumns(getColumnMap(q, cq));
                wds.resetAggregateColumns();
                ((CompiledDomainQuery)cq).checkMaxRows(wds, getSlConfig().getMaxResultSetRows());

                return wds;
            }
            MemoryDataSet memDS = (MemoryDataSet)dataSet;
            memDS.setCache(getAdhocEngine().getDataSetCache());
            memDS.setCacheStateListener(getCacheListener());
            GenericDataSet sourceDS = memDS.getSource();
            // A query-language data set gets the repository context, and when it has no data
            // source reference it uses the original topic report unit's URI.
            if (sourceDS instanceof JRQueryDataSet) {
                JRQueryDataSet queryDataSet = (JRQueryDataSet) sourceDS;
                queryDataSet.setRepositoryContextManager(getAdhocEngine().getRepositoryContextManager());
                if (queryDataSet.getDsReferenceURI() == null) {
                    queryDataSet.setDsReferenceURI(getAdhocTopicData().getOriginalTopicReportUnitUri());
                }
                wds = memDS.getWorkingDataSet(queryDataSet, cq.getExecutionQuery());
            } else {
                wds = memDS.getWorkingDataSet(cq.getExecutionQuery());
            }
            // Columns are renamed from resource names to query column names with the same map that
            // checkColumnMap used.
            wds = wds.mapColumns(getColumnMap(q, cq));
            
            //makes sure there are no cached aggregate columns on remotely cached working data sets
            wds.resetAggregateColumns();
            ((CompiledDomainQuery)cq).checkMaxRows(wds, getSlConfig().getMaxResultSetRows());
            applyStateToWorkingDataSet(wds, cq.getExecutionQuery());
        } finally {
            dsContext.closeDataSourceServices();
        }

        // The data has been fetched by now, yet a set snapshotEnabled flag makes the call fail
        // instead of returning it.
        if (snapshotEnabled) {
            throw new RuntimeException("ADHOC snapshots should not be enabled");
        }

        adhocDiagnosticSnapshotsService.saveKeys(getAdhocData().getReportURI(), reportParameters, dataSet.getCacheOptions(), getName());

        return wds;
    }
    
    /**
     * Copies the value class of each query parameter of the metadata to the data set; a parameter
     * that is null or has no value class is skipped.
     */
    protected void propagateParameterTypes(AbstractSemanticLayerDataSet dataSet) {
        //propagate parameter types
        
        Map<String, JRParameter> jrParameterMap = getAdhocData().getQueryParameters();
        if (jrParameterMap != null ) {
        	for (String currentParameterName : jrParameterMap.keySet()) {
        		JRParameter jrParameter = jrParameterMap.get(currentParameterName);
        		if ((jrParameter != null) && (jrParameter.getValueClass() != null)) {
        			dataSet.setParameterType(currentParameterName,
        					jrParameter.getValueClass());
        		}
        	}
        }
    }

    /**
     * A "freshData" report parameter takes precedence over the same value inside REPORT_CONTEXT.
     * Its text goes through Boolean.parseBoolean, so any value other than "true" (in any case)
     * sets push to false. Refresh is switched on only when "com.brirenex.cascade.refreshIC" is
     * present and equal to the String "true".
     */
    public void setCacheOptionsFromParameters(AbstractSemanticLayerDataSet dataSet, Map reportParameters) {
        DataSetCacheOptions cacheOptions = dataSet.getCacheOptions();
        if (reportParameters != null) {
            Object freshDataValue = null;
            if (reportParameters.get("freshData") != null) {
                freshDataValue = reportParameters.get("freshData");
            }
            else if (reportParameters.get("REPORT_CONTEXT") instanceof ReportContext &&
                    ((ReportContext)reportParameters.get("REPORT_CONTEXT")).getParameterValue("freshData") != null) {
                freshDataValue =
                        ((ReportContext)reportParameters.get("REPORT_CONTEXT")).getParameterValue("freshData");
            }
            if (freshDataValue != null) {
                cacheOptions.setPush(Boolean.parseBoolean(freshDataValue.toString()));
            }
            
            boolean cacheRefresh = (reportParameters.containsKey("com.brirenex.cascade.refreshIC")
            		&& reportParameters.get("com.brirenex.cascade.refreshIC").equals("true"));
            if(cacheRefresh){
            	cacheOptions.setRefresh(true);
            }
        }
        if (!cacheOptions.isPush()) {
        }
        // Time-to-live and time-to-idle are set only when the control value is positive, so zero
        // or a negative value keeps the data set's own setting; the stage flag is always
        // overwritten.
        int ttl = getDataStrategyControl().getTimeToLiveSeconds();
        if (ttl > 0) cacheOptions.setTimeToLive(ttl);
        int tti = getDataStrategyControl().getTimeToIdleSeconds();
        if (tti > 0) cacheOptions.setTimeToIdle(tti);
        cacheOptions.setStage(getDataStrategyControl().isStaged());
    }

    public CachedData.StateListener getCacheListener() {
        return cacheListener;
    }

    public void setCacheListener(CachedData.StateListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    @Override
    public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet, CompiledQuery cq, boolean displayFieldNames) throws Exception {
        try {
            DimensionDataSetImpl dds = wds.getDimensionDataSet();

            // The assert takes effect only when the JVM runs with assertions enabled; the casts
            // below need a multi-axis execution query in any case.
            assert(cq.getExecutionQuery() instanceof AdhocMultiAxisQuery);
            dds.setMaxRows(useFullDataSet ? Integer.MAX_VALUE : ((AbstractQuery)cq.getExecutionQuery()).getMaxReturnedRows());
            dds.setHideAllForSingleMember(((AdhocMultiAxisQuery)cq.getExecutionQuery()).isHideAllForSingleMember());
            for (AdhocDDSField field : getDimensionDataSetMapping(cq).values()) {
                switch (field.getMappingType()) {
                    case MEASURE:
                        dds.addMeasure(field.getName(), field.getExpression(), field.getType(), field.getFirstLevelExpression(), field.getAggregateFirstLevelFunction());
                        ColumnInfo ci = dds.getMeasure(field.getName());
                        ci.setProperty("fieldReference", field.getFieldReference());
                        // Since the DimensionDataSet stores by measured alias name, make sure to keep the orig name (from non agg-aware measure)
                        String origMeasureName = field.getFieldReference();
                        // Without displayFieldNames, the measure shows its mapped display and
                        // keeps the original measure name as a property. With it, the field
                        // reference is shown instead.
                        if ( !displayFieldNames ){
                        	if ( origMeasureName != null ){
                        		ci.setProperty("original_measure_name", origMeasureName);
                        	}
                        	ci.setDisplay(field.getDisplay());
                        }else{
                        	ci.setDisplay(origMeasureName);
                        }
                        break;
                }
            }

            // The axes are copied so that adjustQueryLevels changes the copies and not the
            // execution query's own axes.
            QueryAxis rowAxis = new AdhocQueryAxis((AdhocQueryAxis)(((AdhocMultiAxisQuery)cq.getExecutionQuery()).getRowAxis()));
            adjustQueryLevels(rowAxis, (CompiledDomainQuery)cq);
            QueryAxis colAxis = new AdhocQueryAxis((AdhocQueryAxis)(((AdhocMultiAxisQuery)cq.getExecutionQuery()).getColumnAxis()));
            adjustQueryLevels(colAxis, (CompiledDomainQuery)cq);
            dds.setDiscriminatorKey(getDiscriminatorKeyForNonAggregatedField(cq));

            dds.initAxis(rowAxis);
            dds.initAxis(colAxis);
            // if needed, set display names of measures to the original field names
            if ( displayFieldNames ){
	            for (AdhocDDSField field : getDimensionDataSetMapping(cq).values()) {
	                switch (field.getMappingType()) {
	                    case MEASURE:
	                        ColumnInfo ci = dds.getMeasure(field.getName());
	                        String origMeasureName = field.getFieldReference();
	                        ci.setDisplay(origMeasureName);
	                        break;
	                }
	            }
            }
            return dds;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    protected void applyStateToWorkingDataSet(WorkingDataSet wds, Query executionQuery) throws Exception {
        super.applyStateToWorkingDataSet(wds, executionQuery);
    }


    /**
     * Adds levels to the working data set. Multi-level queries get an "all" level or group levels,
     * with table categorizers and aggregate columns. Flat queries get one group per field and,
     * unless detail rows are shown, a single level "theLevel" over all groups.
     */
    protected void applyAllGroups(WorkingDataSet wds, CompiledQuery cq) {
        if (cq.getExecutionQuery() instanceof MultiLevelQuery) {
            MultiLevelQuery q = (MultiLevelQuery)cq.getExecutionQuery();
            for (MultiLevelLevel level : q.getLevels()) {
                switch (level.getType()) {
                    case AllLevel:
                        wds.addAllLevel();
                        addAggregates(wds, cq, level);
                        break;
                    case GroupLevel:
                        GroupsLevel groupLevel = (GroupsLevel)level;
                        wds.addLevel(groupLevel.getName(), true, groupLevel.getGroupByNames());
                        for (AdhocGroup group : groupLevel.getGroupByList()) wds.setCategorizer(group.getName(), getGroupCategorizer(group));
                        addAggregates(wds, cq, level);
                        break;
                }
            }
        } else if (cq.getExecutionQuery() instanceof FlatQuery) {
            AdhocFlatQuery q = (AdhocFlatQuery)cq.getExecutionQuery();
            List<String> groups = new ArrayList<String>();
            for (AdhocGroup groupField : q.getGroups()) {
                wds.addGroup(groupField.getName(), true);
                groups.add(groupField.getName());
            }
            if (!q.showDetailRows()) {
                String levelName = "theLevel";
                wds.addLevel(levelName, true, groups);
                for (Field field : q.getResultFieldList()) {
                	// Group fields are also result fields, so they are skipped and not aggregated
                	// a second time. Only fields with a registered aggregate transformer become
                	// level columns.
                	if (!groups.contains(field.getName())) { // Exclude duplicates
	                    Expression aggExpression = getWorkingDataSetFieldExpression((AdhocField) field, (CompiledDomainQuery) cq);
	    				// In this flat path the first-level expression comes from the registered
	    				// first-level transformer, whereas addAggregates takes it from the field
	    				// itself.
	    				Expression aggTimeBalanceExpression = getWorkingDataSetFieldTimeBalanceExpression((AdhocField) field, (CompiledDomainQuery) cq);
	                    if (aggExpression != null) {
	                        wds.addLevelColumn(levelName, field.getId(), aggExpression
	                                .toString(), ((AdhocField) field).getAggregateType(), aggTimeBalanceExpression == null ? null : aggTimeBalanceExpression.toString(), ((AdhocField) field).getAggregateFirstLevelFunction());
	                    }
                	}
                }
            }
        }
    }

    /**
     * @return the categorizer a table group names (e.g. month), or null for none, an unknown one or its type's default
     */
    private Categorizer getGroupCategorizer(AdhocGroup group) {
        // A group without a categorizer name, with a name the factory does not know, or with its
        // type's default categorizer gets null, so only a non-default categorizer such as month
        // changes how values are grouped.
        Categorizer cat = group.getCategorizerName() == null ? null : getAdhocEngine().getCategorizerFactory().getCategorizer(group.getType(), group.getCategorizerName());
        return cat == null || cat.isDefault() ? null : cat;
    }

    /**
     * Adds one aggregate column per field on the level that has a registered aggregate
     * transformer; the first-level expression is the field's own string, taken as it is.
     */
    private void addAggregates(WorkingDataSet wds, CompiledQuery cq, MultiLevelLevel level) {
        for (Field f : level.getFieldsOnLevel()) {
            Expression aggExpression = getWorkingDataSetFieldExpression((AdhocField) f, (CompiledDomainQuery) cq);
			String aggTimeBalanceExpression = ((AdhocField) f).getFirstLevelExpression();
            if (aggExpression != null) {
                wds.addLevelColumn(level.getName(), f.getId(), aggExpression
                        .toString(), ((AdhocField) f).getAggregateType(), aggTimeBalanceExpression == null ? null : aggTimeBalanceExpression.toString(), ((AdhocField) f).getAggregateFirstLevelFunction());
            }
        }
    }

    @Override
    public Map<String, AdhocDDSField> getDimensionDataSetMapping(CompiledQuery cq) {
        Map<String, AdhocDDSField> mappings = new LinkedHashMap<String, AdhocDDSField>();
        try {
            getQuery(false, (CompiledDomainQuery)cq);    // make sure inited
        } catch (Exception e) {
            throw new RuntimeException("exception initting query", e);
        }
        AdhocUniqueMeasureNameGenerator uniqueMeasureNameGenerator = new AdhocUniqueMeasureNameGenerator();
        for (AdhocField m : ((AbstractQuery)cq.getExecutionQuery()).getAggregateMeasures()) {
            String measureName = uniqueMeasureNameGenerator.generateName((AdhocQueryField) m);
            String measureDisplay;
            boolean setOrigMeasureName = false;
            Expression aggExpression = getWorkingDataSetFieldExpression(m, (CompiledDomainQuery)cq);
            AdhocDDSField mapping = new AdhocDDSField(AdhocDDSField.MappingType.MEASURE, measureName, m.getAggregateType());
            // Each mapping.fieldReference holds the original measure.
            // MeasureFieldName is set to carry on the orig and display names for each measure.
            AdhocField field = (AdhocField) getAdhocData().findField(measureName);
            // When the generated measure name is itself a metadata field, that field's display is
            // used; otherwise the measure's display is used and its name is recorded as the
            // measure field name.
            if (field != null) {    // measures end up in mappings twice - once with unaggregated field mapped to an aggregated field
                measureDisplay = field.getDisplay();
            } else {
            	setOrigMeasureName = true;
                measureDisplay = m.getDisplay();
            }
            mapping.setFieldReference(m.getId());
            mapping.setDisplay(measureDisplay);
            mapping.setExpression(aggExpression.toString());
            
            Expression aggFirstLevelExpression = getWorkingDataSetFieldTimeBalanceExpression(m, (CompiledDomainQuery)cq);
            if (aggFirstLevelExpression != null) {
            	mapping.setFirstLevelExpression(aggFirstLevelExpression.toString()); // Keep the given time balance expression
            }
            
            // A measure whose aggregate function contains "timebalance" in any case uses that
            // function as its first-level function; any other measure keeps its own first-level
            // function.
            if (m.getAggregateFunction() != null && m.getAggregateFunction().toLowerCase().contains("timebalance")) {
            	mapping.setAggregateFirstLevelFunction(m.getAggregateFunction());   // If timebalance function is defined push it already to significant level,
            	                                                 // so that it will be re-calculated inside DDS
            } else {
            	mapping.setAggregateFirstLevelFunction(m.getAggregateFirstLevelFunction());
            }
            if (setOrigMeasureName) {
            	mapping.setMeasureFieldName(m.getName());
            }            
            // With a metadata field of the measure's name, the label is formatted from the
            // measure's function, the field's function, the field's display and the current
            // locale; a null result keeps the earlier display.
            AdhocField origField = (AdhocField) getAdhocData().findField(m.getName());  // we need the Display (field name) of the original column for the magic label
            if (origField != null) {
                String magicMeasureDisplay = getAdHocFormattingService().formatLabel(m.getAggregateFunction(),
                        origField.getAggregateFunction(), origField.getDisplay(), LocaleContextHolder.getLocale());
                log.debug("display: " + mapping.getDisplay());
                if (magicMeasureDisplay != null) {
                    mapping.setDisplay(magicMeasureDisplay);
                    log.debug("magicMeasureDisplay: " + magicMeasureDisplay);
                }
            }

            // The aggregate mask takes precedence over the plain mask as the format.
            if (m.getAggregateMask() != null) {
                mapping.setFormat(m.getAggregateMask());
            } else {
                mapping.setFormat(m.getMask());
            }

            mappings.put(measureName, mapping);
        }
        return mappings;
    }

    /**
     * Only union queries are changed. Each visible level becomes a copy whose categorizer is, when
     * the factory has one, the "_with_discriminator" variant of its own or of its type's default
     * categorizer: "month" becomes "month_with_discriminator". The measures level gets no default.
     */
    private void adjustQueryLevels(QueryAxis axis, CompiledDomainQuery cq) {
        if (!isDoUnionQuery(cq)) {
            return;
        }
        List<QueryLevel> newLevels = new ArrayList<QueryLevel>();
        for (QueryLevel level : axis.getVisibleLevels()){
            BaseQueryLevel newLevel = new BaseQueryLevel(level);
            Field field = newLevel.getField();
            String catName = level.getCategorizerName();
            CategorizerFactory catFactory = getAdhocEngine().getCategorizerFactory();
            if (catName == null && !level.isMeasuresLevel()) {
	            	Categorizer cat = catFactory.getDefaultCategorizer(field.getType());
	                if (cat != null) {
	                    catName = cat.getName();
	                }
            }
            if (catName != null) {
                String discriminatorCatName = catName + "_with_discriminator";
                if (catFactory.getCategorizer(field.getType(), discriminatorCatName) != null) {
                    catName = discriminatorCatName;
                }
            }
            newLevel.setCategorizerName(catName);
            ((List) newLevels).add(newLevel);
        }
        axis.setVisibleLevels(newLevels);
    }

    @Override
    public DataSet getRuntimeDataSet(CompiledQuery cq) throws Exception {
        try {
            ((AbstractCompiledQuery)cq).setRuntime(true);
            WorkingDataSet wds = getWorkingDataSet(true, cq);
            applyAllGroups(wds, cq);
            Object flattenedParam = cq.getQueryParameters().get("_AdHocTableFlattenedDS");
            boolean flattened = (flattenedParam instanceof Boolean) && ((Boolean)flattenedParam).booleanValue();
            if (flattened && !(cq.getExecutionQuery() instanceof MultiAxisQuery)) {
                return FlattenedWorkingDataSet.create(cq.getExecutionQuery(), wds);
            }
            ((AbstractCompiledQuery)cq).setRuntime(false);
            return wds;
        } catch (Throwable e) {
            throw e;
        }

    }


    /**
     * Reads the cached decision; if the data set form has not run for this compiled query yet, the
     * null data set makes it throw.
     */
    boolean doGroupQuery(CompiledQuery cq) {
        return doGroupQuery(null, (CompiledDomainQuery)cq);
    }

    /**
     * The union/group decision is computed once per compiled query and cached on it. Only the
     * first call needs a data set; later calls ignore ds. Group pushdown is refused, in this
     * order, for: a NullDataSet, detail rows, a group on a runtime expression, a column that a
     * memory filter references and that is not grouped, a measure that a memory filter references
     * (both compared by column name), an aggregate that cannot be pushed down, a first-level
     * function other than TimeBalanceDefault, and a distinct count without the union query. A table group with a
     * categorizer (e.g. month) is grouped by its values and put into its categories in memory, so it rules out the
     * union query, whose rows of a level would not be those of the categories.
     */
    boolean doGroupQuery(AbstractSemanticLayerDataSet ds, CompiledDomainQuery cq) {
        if (!cq.isDoGroupQueryTested()) {
            if (ds == null) {
                throw new IllegalArgumentException("doGroupQuery not initted yet");
            }
            cq.setDoGroupQueryTested(true);

            // Grouping starts as allowed, and each test below can only switch it off.
            cq.setDoGroupQuery(true);
            if (ds instanceof NullDataSet) {
                cq.setDoGroupQuery(false);
                return cq.isDoGroupQuery();
            }
            if (((AbstractQuery)cq.getExecutionQuery()).showDetailRows()) {     // metadata query
                cq.setDoGroupQuery(false);
                return cq.isDoGroupQuery();
            }
            Set<String> memFilterRefs = getMemoryFilterReferences(cq);  
            Set<String> groups = new HashSet<String>();
            boolean categorized = false;
            for (AdhocGroup group : ((AbstractQuery)cq.getExecutionQuery()).getGroups()) {
                // Group names are stored as mapped column names, so they compare with the
                // references of the memory filters.
                groups.add(cq.mapQueryColumn(group.getName()));    // column, as a memory filter names it
                // Categorization counts only for table queries; a multi-axis query's categorizers
                // do not keep the union query away.
                categorized |= !(cq.getExecutionQuery() instanceof MultiAxisQuery) && getGroupCategorizer(group) != null;
                if (isGroupByWithRuntimeExpression(group)) {
                    cq.setDoGroupQuery(false);
                    return cq.isDoGroupQuery();
                }
            }
            List<AdhocGroup> columnGroups = ((AbstractQuery)cq.getExecutionQuery()).getColumnGroups();
            if (columnGroups != null) {
                for (AdhocGroup group : columnGroups) {
                    groups.add(cq.mapQueryColumn(group.getName()));    // column, as a memory filter names it
                }
            }
            memFilterRefs.removeAll(cq.getQueryParameters().keySet());    // prompts are no columns
            // Example: groups {store_city} and filter references {store_city, sales_amt} are not
            // contained, so grouping is refused, because the database would not return the
            // sales_amt column at group level.
            if (!groups.containsAll(memFilterRefs)) {   // a memory filter names a column that is not grouped
                cq.setDoGroupQuery(false);
                return cq.isDoGroupQuery();
            }
            boolean hasColumn = false;
            for (AdhocField f : ((AbstractQuery)cq.getExecutionQuery()).getAggregateMeasures()) {
                hasColumn = true;
                if (memFilterRefs.contains(cq.mapQueryColumn(f.getName()))) {  // check by column name
                    cq.setDoGroupQuery(false);
                    return cq.isDoGroupQuery();
                }
                // figure out if it is pushdownable
                getAdhocData().initAggregateExpression(f);
                AggregateInfo aggInfo = new AggregateInfo(f.getId(),
                        f.getName(), f.getType(),
                        f.getAggregateFunction(), f.getAggregateExpression(), f.getAggregateFirstLevelFunction(), f.getAggregateFirstLevelExpression(), f.getExpression());
                ColumnCalculation columnCalc = new ColumnCalculation(this, ds, aggInfo, ColumnCalculation.Pushdown.AGGREGATE, cq);
                if (!columnCalc.checkPushdown()) {
                    cq.setDoGroupQuery(false);
                    return cq.isDoGroupQuery();
                }

                if (f.getAggregateFirstLevelFunction() != null && !f.getAggregateFirstLevelFunction().equals("TimeBalanceDefault")) { // a first level time balance function needs in-memory grouping
                	cq.setDoGroupQuery(false);
                    return cq.isDoGroupQuery();
                }
            }
            // "Measures" is a synthetic group; a query whose only group is "Measures" and that has
            // no aggregate measures is not grouped.
            groups.remove("Measures");
            if (!hasColumn && groups.isEmpty()) {
                cq.setDoGroupQuery(false);  // no measures and no real groups
            }
            if (cq.isDoGroupQuery() && isUnionQuerySupported && !containsDuplicateGroups(cq.getExecutionQuery())) {
                // A query without aggregate measures, or with a categorized table group, cannot become a union query.
                cq.setDoUnionQuery(((AbstractQuery)cq.getExecutionQuery()).getAggregateMeasures().size() > 0 && !categorized); // queries without measures cannot be union queries
                cq.setDiscriminatorColumnName(ds.getDiscriminatorColumnName());
                // determine if union can be executed by DB or if it has to be disabled to be simulated in memory
                for (AdhocField c : ((AbstractQuery)cq.getExecutionQuery()).getAggregateMeasures()) {
                    // Get the FIRST, innermost aggregation because only that one is pushed down in the inner query
                    // of the union
                    // Seperate the function name from the actual list of parameters by searching for the first
                    // operator
                    String aggExprString = c.getAggregateExpression();
                    // A one-element array lets the anonymous walker store a value. Each operator
                    // it visits overwrites the slot, so the name kept is that of the last operator
                    // visited. A measure without an aggregate expression leaves it null, which
                    // finds no configuration and so turns off the union.
                    final String[] aggFunction = {null};
                    if (aggExprString != null)
                    {
                        Expression aggExpr = getAdhocData().getFieldExpressionEvaluator().parseExpression(aggExprString);
                        ExpressionWalker walker = new ExpressionWalker() {
                            @Override
                            protected void operator(Operator expr) {
                                aggFunction[0] = expr.getDefinition().getName();
                            }
                        };
                        walker.walk(aggExpr);
                    }

                    AggregateConfig aggregateConfig = getAggregateConfig(aggFunction[0]);
                    // The union stays on only if every aggregate measure has a configuration with
                    // calc method "sqlUnionAll". A distinct count also needs no Top/Bottom N
                    // transform: DistinctCount with sqlUnionAll and a TopN on the row axis turns
                    // the union off.
                    if (!(aggregateConfig != null
                            && aggregateConfig.getCalcMethod().equals("sqlUnionAll")
                            && (!aggregateConfig.getFunctionName().equals(AggregateCreator.Function.DistinctCount.name()) &&
                                !aggregateConfig.getFunctionName().equals(AggregateCreator.Function.CountDistinct.name())
                                || !hasTopNBottomNTransform(cq)))) {
                        cq.setDoUnionQuery(false);
                        break;
                    }

                }
            } else {
                cq.setDoUnionQuery(false);
            }
            // partial distinct counts do not add up across groups: without the union query they count the detail rows
            for (AdhocField f : ((AbstractQuery)cq.getExecutionQuery()).getAggregateMeasures()) {
                if (!cq.isDoUnionQuery() && isDistinctCount(f)) {
                    cq.setDoGroupQuery(false);
                }
            }
        }
        // This test runs on every call, not only on the first one. On an axis with more than two
        // groups, "Measures" anywhere except the first or last place turns the union off: [Region,
        // Measures, Year] fails at index 1, while [Measures, Region, Year] keeps it.
        if (cq.isDoUnionQuery()) {
            List<AdhocGroup> columnGroups = ((AbstractQuery)cq.getExecutionQuery()).getColumnGroups();
            if (columnGroups != null && columnGroups.size() > 2){
                for(int i = 1; i < columnGroups.size()-1; i++){
                    if (columnGroups.get(i).getName().equals("Measures")) {
                        cq.setDoUnionQuery(false);
                    }
                }
            }
            List<AdhocGroup> rowGroups = ((AbstractQuery)cq.getExecutionQuery()).getRowGroups();
            if (rowGroups != null && rowGroups.size() > 2){
                for(int i = 1; i < rowGroups.size()-1; i++){
                    if (rowGroups.get(i).getName().equals("Measures")) {
                        cq.setDoUnionQuery(false);
                    }
                }
            }
        }
        return cq.isDoGroupQuery();
    }

    /**
     * Only multi-axis queries have axes that can carry a Top/Bottom N transform; every other query
     * gives false.
     */
    private boolean hasTopNBottomNTransform(CompiledQuery cq) {
        if (cq.getExecutionQuery() instanceof AdhocMultiAxisQuery) {
            return ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getRowAxis().hasTopNBottomNTransform()
                || ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getColumnAxis().hasTopNBottomNTransform();
        }
        return false;
    }

    /**
	 * If the query contains duplicate groupby AdhocFields.
	 * 
	 * <ul>
	 * <li>Yes: Group By clause will be generated based on group by field list,<br>
	 * and select clause will be generated based on both group by field list and result field list.</li>
	 * </ul>
	 */
	protected boolean containsDuplicateGroups(Query executionQuery) {
		// Only multi-axis and multi-level queries are checked; fields are compared by name, and
		// groups without a field or with a calculated field are skipped. Two groups on
		// "store.city" give true.
		List<? extends AdhocGroup> adhocGroups = null;
		if (executionQuery instanceof AdhocMultiAxisQuery) {
			adhocGroups = ((AdhocMultiAxisQuery) executionQuery).getGroups();
		} else if (executionQuery instanceof AdhocMultiLevelQuery) {
			adhocGroups = ((AdhocMultiLevelQuery) executionQuery).getGroups();
		}
		
		if (adhocGroups == null || adhocGroups.size() == 0) {
			return false;
		}
		
		HashSet<String> fieldNameSet = new HashSet<String>();
		for (AdhocGroup adhocGroup : adhocGroups) {
			if (adhocGroup.getField() != null) { // guard against potential runtime group
				if (!adhocGroup.getField().isCalculated()) { // calculated group field is not CompositeAdhocField,
				                                             // whose getName() returns null.
					if(fieldNameSet.contains(adhocGroup.getField().getName())) {
						return true;
					} else {
						fieldNameSet.add(adhocGroup.getField().getName());
					}
				}
			}
		}
		
		return false;
	}
    
    protected boolean isDistinctCount(AdhocColumn c) {
        // Uses the function or its default, so a column without an explicit function is judged by
        // the default; both the DistinctCount and the CountDistinct spelling count.
        return
                AggregateCreator.Function.DistinctCount.toString().equals(c.getFunctionOrDefault())
                || AggregateCreator.Function.CountDistinct.toString().equals(c.getFunctionOrDefault()); // works with both DistinctCount and CountDistinct
    }

    protected boolean isDistinctCount(AdhocField f) {
        // Uses the field's aggregate function as set, with no default, so a null function is never
        // a distinct count.
        String s = f.getAggregateFunction();
        return AggregateCreator.Function.DistinctCount.toString().equals(s)
                || AggregateCreator.Function.CountDistinct.toString().equals(s); // works with both DistinctCount and CountDistinct
    }

    /**
     * Collects the variable references of every registered calculation's memory filter in
     * first-seen order; calculations without a memory filter add nothing.
     */
    protected Set<String> getMemoryFilterReferences(CompiledDomainQuery cq) {
        Set<String> filterRefs = new LinkedHashSet<String>();
        for (HybridCalculation calc : cq.getHybridCalculations()) {
            Expression memFilter = calc.getMemoryFilter();
            if (memFilter != null) {
                filterRefs.addAll(ExpressionEvaluator.getReferences(memFilter));
            }
        }
        return filterRefs;
    }

    protected List<SortColumn> getGroupAndSortColumns(CompiledQuery cq){
    	List<SortColumn> sortList = new ArrayList<>();
        // Without an execution query there is nothing to sort, so the list is empty.
        if (cq.getExecutionQuery() == null) {
            return sortList;
        }

        // Collects the sort columns of the query, keeping the first occurrence of each
    	for (AdhocTableSortField sortField: ((AbstractQuery) cq.getExecutionQuery()).getSortFields()){
    		SortColumn sortColumn= new SortColumn(sortField.getName(),true);
    		if (!sortList.contains(sortColumn)){
    			sortColumn.setAscending(sortField.isAscending());
    			sortList.add(sortColumn);
    		}
    	}

    	return sortList;
    }
    
    protected boolean isSortInMemoryRequired(CompiledQuery cq) {
        // With no execution query, sorting in memory is assumed; otherwise it is needed only when
        // some sort column names a calculated field that must be computed in memory.
        if (cq.getExecutionQuery() == null) {
            return true;
        }
        Set<String> inMemoryCalculatedFields = getCalculatedFieldNames(true, cq);
        for(SortColumn c:getGroupAndSortColumns(cq)){
        	if (inMemoryCalculatedFields.contains(c.getColumnName()))
        		return true;
        }
        return false;
    }

    /**
     * Subclasses should return true
     * if there are measures in the query that are aggregate-aware.
     */
    protected boolean areAggregateAwareMeasuresPresent() {
        return false;
    }

    public void setFilterInMemoryRequired(boolean filterInMemoryRequired) {
        this.filterInMemoryRequired = filterInMemoryRequired;
    }

    public boolean isFilterInMemoryRequired() {
        return filterInMemoryRequired;
    }

    protected List<AdhocField> getCalculatedFields(boolean inMemory, CompiledQuery cq) {
        List<AdhocField> ret = new ArrayList<AdhocField>();
        for (AdhocField adhocField : getCalculatedFields(cq)) {
            // For multi-level queries, a calculated AdhocQueryField is counted as in-memory
            // without parsing. Every other field is parsed and kept when its in-memory status
            // equals the requested one, and a parse failure becomes a RuntimeException.
            if (inMemory && adhocField instanceof AdhocQueryField && adhocField.isCalculated() && cq.getExecutionQuery() instanceof AdhocMultiLevelQuery){
                ret.add(adhocField);
            }
            else {
                Expression expr;
                try{
                    expr = getAdhocData().getFieldExpressionEvaluator().parseExpression(adhocField.getExpression());
                } catch (DomELParsingException e){
                    throw new RuntimeException("not what I was expecting", e);
                }

                if (ExpressionEvaluator.isInMemory(expr) == inMemory){
                    ret.add(adhocField);
                }
            }
        }
        return ret;
    }

    protected Set<String> getCalculatedFieldNames(boolean inMemory, CompiledQuery cq) {
        Set<String> names = new HashSet<String>();
        for (AdhocField f : getCalculatedFields(inMemory, cq)) {
            names.add(f.getName());
        }
        return names;
    }

    protected List<AdhocField> getCalculatedFields(CompiledQuery cq) {
        List <AdhocField> ret = new ArrayList<AdhocField>();
        if (cq.getExecutionQuery() != null) {
            // A metadata field counts only when its name equals the query field's name exactly. A
            // calculated query field without a metadata field counts as it is.
            for (Field field : cq.getExecutionQuery().getFieldList(getAdhocData())) {
                AdhocField f = (AdhocField) getAdhocData().findField(field.getName());
                // matcher is for metadata query which creates AdhocQueryField whose id contains full member expression but name does not
                if (f != null && f.getName().equals(field.getName()) && f.isCalculated()) {
                    ret.add(f);
                }

                // this case for metadata queries in adhoc manager where there is no adhoc field and query field is calculated
                else if (f == null && field instanceof AdhocQueryField && field.isCalculated()){
                    ret.add((AdhocQueryField) field);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the name of an aggregate field to be used in SQL queries dealing with aggregates
     * If doGroupQuery is true, then return the alias of the measure, 
     * e.g., <function>(<fieldName>), where <function> can be SUM, COUNT, etc.
     * If doGroupQuery is false, return the name of the measure
     * @param measure
     * @return
     */
    @Override
    public String getAggregateFieldName(AdhocColumn measure, CompiledQuery cq) {
        // Grouped queries read the aggregate column, except for distinct counts without the union
        // query, which read the plain column. A plain Sum on "sales" under group pushdown reads
        // the aggregate column name.
        if (doGroupQuery(cq) && (((CompiledDomainQuery)cq).isDoUnionQuery() || !isDistinctCount(measure))) {
            return measure.getAggregateColumnName(true);
        } else {
            return measure.getName();
        }
    }

    @Override
    String[] getAggregateFieldNames(AdhocColumn measure, CompiledQuery cq) {
        // Average under group pushdown without union is read from two partial columns, so "sales"
        // gives "sales_Sum" and "sales_Count", from which an average over groups can be formed.
        if (doGroupQuery(cq) && !((CompiledDomainQuery)cq).isDoUnionQuery()) {
            if (measure.getFunctionOrDefault().equals("Average")) {
                return new String[] {measure.getName() + "_Sum", measure.getName() + "_Count"};
            }
        }
        return new String[] {getAggregateFieldName(measure, cq)};
    }

    public boolean isDoGroupQuery(CompiledQuery cq) {
        // True only for database grouping without the union query; a union query is reported by
        // isDoUnionQuery.
        return  doGroupQuery(cq) && !((CompiledDomainQuery)cq).isDoUnionQuery();
    }

    public boolean isDoUnionQuery(CompiledQuery cq) {
        return ((CompiledDomainQuery)cq).isDoUnionQuery();
    }

    public boolean isUnionQuerySupported() {
        return isUnionQuerySupported;
    }

    public void setUnionQuerySupported(boolean state, CompiledDomainQuery cq) {
        // A change of the flag clears the cached decision of the given query, so the next
        // doGroupQuery on it has to be the data set form, or it throws.
        if (state != isUnionQuerySupported) {
            cq.setDoGroupQueryTested(false);
        }
        isUnionQuerySupported = state;
    }

    /**
     * Returns the aggregate function to be used on an agg-aware measure.
     * If doGroupQuery is false, it is just the aggregate in the adhoc field.
     * If doGroupQuery is true, we need to return "SUM" to aggregate
     * aliased aggregation columns in SQL for "Count" and "CountAll"
     */
    @Override
    public String getAggregateFunction(AdhocColumn measure, CompiledQuery cq) {
        // Grouped rows hold partial counts, and partial counts add up: counts of 3 and 4 in two
        // groups give 7, so Count and CountAll become Sum. Every other function is kept.
        if (doGroupQuery(cq)) {
            String func = measure.getFunctionOrDefault();
            if (func.equals("Count") || func.equals("CountAll")) {
                return "Sum";
            }
            return func;
        } else {
            return measure.getFunctionOrDefault();
        }
    }

    /**
     * Maps query column variables to the resource names of the base query data set.
     */

    public class DomainFieldMapper extends ExpressionTransformerImpl {
        private CompiledDomainQuery cq;

        public DomainFieldMapper(GenericDataSet baseQueryDS, CompiledDomainQuery cq) {
            super(baseQueryDS.getExpressionEvaluator());
            this.cq = cq;
        }

        @Override
        protected Expression getVariable(Variable var) {
            try {
                String resourceName = cq.mapQueryColumn(var.getFullName());
                // No mapping, or a mapping to the same name, keeps the original variable; a mapped
                // variable keeps the negation flag of the original.
                if (resourceName == null || resourceName.equals(var.getFullName())) return var;
                Variable resourceVar = getExpressionEvaluator().getVariable(resourceName);
                resourceVar.setNot(var.isNot());
                return resourceVar;
            } catch (Exception e) {
                // Any failure while mapping gives null instead of an exception.
                return null;
            }
        }
    }


    public Expression resolveMetadataCalculatedField(String name) {
        return resolveMetadataCalculatedField(getAdhocData().findField(name));
    }

    /**
     * A missing field or a field without an expression gives null; an expression that does not
     * parse becomes a RuntimeException that carries the expression text.
     */
    public Expression resolveMetadataCalculatedField(Field field) {
        if (field == null || field.getExpression() == null) {
            return null;
        }
        try {
            // metadata calculated fields must be non aggregated
            return getAdhocData().getFieldExpressionEvaluator().parseExpression(field.getExpression());

        } catch (DomELParsingException e) {
            throw new RuntimeException("couldn't parse field expression '" + field.getExpression() + "'");
        }
    }

    public Expression resolveCalculatedField(Variable var, ExpressionEvaluator eval) {
        // Looks the field up by the variable's short name, whereas expandMetadataCalculatedFields
        // uses the full name.
        return resolveMetadataCalculatedField(var.getName());
    }

    /**
     * Replaces each variable that names a calculated metadata field with that field's parsed
     * expression, looking fields up by full variable name.
     */
    public Expression expandMetadataCalculatedFields(Expression expr) {
        return new CalculatedFieldTransformer(getAdhocData().getFieldExpressionEvaluator(),
                new CalculatedFieldTransformer.ExpressionLookup() {
                    public Expression lookupExpression(Variable var) {
                        return resolveMetadataCalculatedField(var.getFullName());
                    }
                }).get(expr);
    }

    /**
     * Same expansion, but each variable is resolved through resolveCalculatedField, so subclasses
     * can change the lookup.
     */
    public Expression expandExpression(Expression topLevelExpression) {
        return new CalculatedFieldTransformer(getAdhocData().getFieldExpressionEvaluator(),
                new CalculatedFieldTransformer.ExpressionLookup() {
                    public Expression lookupExpression(Variable var) {
                        return resolveCalculatedField(var, getAdhocData().getFieldExpressionEvaluator());
                    }
                }).get(topLevelExpression);
    }

    /**
     * The class follows the cached decision: full pushdown for union queries, database aggregation
     * for group queries, and otherwise in-memory aggregation. Queries that include details use
     * detail pushdown instead.
     */
    protected ColumnCalculation getAggregateTransformer(GenericDataSet baseQueryDS, AggregateInfo aggInfo, CompiledDomainQuery cq) {
        if (isDoUnionQuery(cq)) {
            return new FullPushdownExpressionTransformer(this, baseQueryDS, aggInfo, cq);
        } else if (isDoGroupQuery(cq)) {
            return new ColumnCalculation(this, baseQueryDS, aggInfo, ColumnCalculation.Pushdown.AGGREGATE, cq);
        } else {
            ColumnCalculation.Pushdown pushdown = ColumnCalculation.Pushdown.AGGREGATE_IN_MEMORY;
            if (cq.getExecutionQuery().isDetailsIncluded()) {
                pushdown = ColumnCalculation.Pushdown.DETAIL;
            }
            return new ColumnCalculation(this, baseQueryDS, aggInfo, pushdown, cq);
        }
    }

    protected void addGroupCalculation(AbstractSemanticLayerDataSet queryDS, AdhocGroup group, GroupDefinition.GroupOrientation orientation, CompiledDomainQuery cq) throws Exception {
        // The synthetic "Measures" group, in any case, gets no calculation. Every other group is
        // set to ascending before its calculation is chosen, which changes the group object
        // itself.
        if (group.getName().equalsIgnoreCase("Measures")) return;   // synthetic group
        group.setAscending(true);
        GroupCalculation calc = null;
        ExpressionEvaluator eval = queryDS.getExpressionEvaluator();
        if (isDoUnionQuery(cq)) {
            calc = new FullPushdownGroupCalculation(this, eval, queryDS, group, orientation, cq);
        } else if (isDoGroupQuery(cq)) {
            calc = new GroupCalculation(this, eval, queryDS, group.getName(), group.getFieldName(), group.isAscending(), cq);
        } else if (isGroupByWithRuntimeExpression(group)) {
            AdhocField f = group.getField();
            String type = f.getType();
            if (type == null) {
                ColumnInfo ci = queryDS.getColumnInfo(f.getName());
                if (ci != null) {
                    type = ci.getType();
                }
            }
            AggregateInfo aggInfo = new AggregateInfo(
                    f.getId(),f.getName(), type,
                    f.getAggregateFunction(),
                    f.getAggregateExpression(), f.getExpression());
            calc = new GroupExpressionCalculation(this, queryDS, aggInfo, cq);
        } else if ( !isLoadEntireDatasetToMemory() ){
            calc = new DetailGroupCalculation(this, eval, queryDS, group.getName(), group.getFieldName(), group.isAscending(), cq);
        } else {
            calc = new FullMemoryGroupCalculation(this, eval, queryDS, group.getName(), group.getFieldName(), group.isAscending(), cq);
        }
        if (calc != null) {
            cq.addHybridCalculation(calc);
        }
    }

    protected boolean isGroupByWithRuntimeExpression(AdhocGroup group) {
        AdhocField f = group.getField();
        // A group whose field has an expression but no metadata field with its id is a runtime
        // calculation sent by the client.
        if (f != null && f.getExpression() != null){    // runtime calculations made by the client have no field in the metadata
            return getAdhocData().findField(f.getId()) == null;
        }
        return false;
    }

    protected boolean isOrderByWithRuntimeExpression(Field adhocField, AdhocTableSortField sortField) {
        // A sort is a runtime expression only for an AdhocField with a sort expression and a name
        // that starts with "ORDERBY_RUNTIME_EXP_" or "GROUPBY_RUNTIME_EXP_".
        return adhocField instanceof AdhocField && sortField.getExpression() != null
                // MultiLevel datasets put the groupby field name and expression in SortField,
                // these shouldn't be considered runtime expressions
                && (
                    sortField.getName().startsWith("ORDERBY_RUNTIME_EXP_")
                 || sortField.getName().startsWith("GROUPBY_RUNTIME_EXP_")
                    );
    }

    protected void addSortCalculation(AbstractSemanticLayerDataSet queryDS, AdhocTableSortField sortField, CompiledQuery cq) throws Exception {
        Field adhocField = getAdhocData().findField(sortField.getFieldName());
        // A runtime sort gets a synthetic field named after the sort field, carrying its
        // expression. Its type is the sort's expression type, or else the type of the base data
        // set column of that name, and the sort name serves as both id and name of the aggregate
        // info.
        if (isOrderByWithRuntimeExpression(adhocField, sortField)) {
            AdhocQueryField f = new AdhocQueryField((AdhocField)adhocField);
            f.setName(sortField.getName());
            f.setExpression(sortField.getExpression());
            String type = sortField.getExpressionType();
            if (type == null) {
                ColumnInfo ci = queryDS.getColumnInfo(f.getName());
                if (ci != null) {
                    type = ci.getType();
                }
            }
            AggregateInfo aggInfo = new AggregateInfo(
                    f.getName(), f.getName(), type,
                    f.getAggregateFunction(),
                    f.getAggregateExpression(), f.getExpression());
            SortExpressionCalculation calc = new SortExpressionCalculation(this, queryDS, aggInfo, sortField.isAscending(), (CompiledDomainQuery)cq);
            ((CompiledDomainQuery)cq).addHybridCalculation(calc);
        } else {
            SortCalculation calc = new SortCalculation(this, queryDS.getExpressionEvaluator(), queryDS, sortField.getFieldName(), sortField.getFieldName(), sortField.isAscending(), (CompiledDomainQuery)cq);
            ((CompiledDomainQuery)cq).addHybridCalculation(calc);
        }
    }

    protected int getDatasourceMaxRows(CompiledQuery cq) {
        // The metadata's own data source maximum wins; without one, the query governor's maximum
        // result set size is used.
        Integer dsMax = getAdhocData().getDatasourceMaxRows();
        return dsMax != null ? dsMax.intValue() : getSlConfig().getMaxResultSetRows();
    }

    @Override
    protected int getMaxQueryRows(CompiledQuery cq) {
        int softLimit;
        // The whole data set is requested when sorting or filtering happens in memory, or when
        // full rows are needed; otherwise the requested row count.
        if (isSortInMemoryRequired(cq) || isFilterInMemoryRequired() || isFullRowsRequired(cq)) {
            softLimit = getDataSetSize();        // we need everything so that we can do paging/sorting
        } else {
            softLimit = cq.getExecutionQuery().getMaxReturnedRows();
        }
        int queryGovernorMaxRows = getSlConfig().getMaxResultSetRows();
        // Example with a governor maximum of 100000: a soft limit of 150000 becomes 100001, one
        // past the governor, while a soft limit of 2500 is rounded up to 3000.
        if (queryGovernorMaxRows < softLimit) {
            softLimit = queryGovernorMaxRows+1;
        } else {
            int overFetch = softLimit % PREFETCH_SIZE;
            if (overFetch > 0) softLimit += PREFETCH_SIZE - overFetch;
        }
        return softLimit;
    }

    private boolean isFullRowsRequired(CompiledQuery cq) {
        // Full rows are needed when some calculation cannot push a limit down, aggregates are not
        // capped by max rows, and the query does not include details.
        return isAnyCalculationRequiredFullRows(cq) && !isApplyMaxRowsToAggregates()
               && !cq.getExecutionQuery().isDetailsIncluded();
    }

    private boolean isAnyCalculationRequiredFullRows(CompiledQuery cq) {
        boolean pushDownLimit = true;
        // A compiled query without hybrid calculations counts as an empty list, so no full rows
        // are required.
        List<HybridCalculation> hybridCalculations =
                Optional.ofNullable(
                        ((CompiledDomainQuery) cq).getHybridCalculations()
                ).orElse(new ArrayList<>());
        for (HybridCalculation calc : hybridCalculations) {
            pushDownLimit &= calc.canPushDownLimit();
        }
        return !pushDownLimit;
    }

    public boolean isApplyQueryFilterInMemory() {
        return applyQueryFilterInMemory;
    }

    public void setApplyQueryFilterInMemory(boolean applyQueryFilterInMemory) {
        this.applyQueryFilterInMemory = applyQueryFilterInMemory;
    }

    public boolean isApplyDynamicFilterInMemory() {
        return applyDynamicFilterInMemory;
    }

    public void setApplyDynamicFilterInMemory(boolean applyDynamicFilterInMemory) {
        this.applyDynamicFilterInMemory = applyDynamicFilterInMemory;
    }

    protected MemoryDataSet createMemoryDataSetFromSource(AbstractSemanticLayerDataSet sourceDS, CompiledQuery cq) throws Exception {
        // A memory data set is used as it is, so its filter is not rewritten here; any other
        // source is wrapped in a new memory data set after its filter's empty IN lists are
        // rewritten.
        if (sourceDS instanceof MemoryDataSet) {
            return (MemoryDataSet)sourceDS;
        }
        MemoryDataSet memDS = (MemoryDataSet)getSchema().createDataSet("memory");
        doAllFilterTransform(getSchema().getEvaluator(), sourceDS);
        memDS.setSource(sourceDS);
        // The wrapper copies the source's escaped variable characters, so variable names are read
        // the same way in both evaluators.
        memDS.getExpressionEvaluator().setEscapedVariableChars(sourceDS.getExpressionEvaluator().getEscapedVariableChars());
        return memDS;
    }

    public boolean isApplySecurityFilterInMemory() {
        return applySecurityFilterInMemory;
    }

    public void setApplySecurityFilterInMemory(boolean applySecurityFilterInMemory) {
        this.applySecurityFilterInMemory = applySecurityFilterInMemory;
    }

    public void setLoadEntireDatasetToMemory(boolean loadAllFieldsInMemory) {
        loadEntireDatasetToMemory = loadAllFieldsInMemory;
    }

    public boolean isLoadEntireDatasetToMemory() {
        return loadEntireDatasetToMemory;
    }

    public boolean isIgnoreResources() {
        return ignoreResources;
    }

    public void setIgnoreResources(boolean ignoreResources) {
        this.ignoreResources = ignoreResources;
    }

    /**
     * A null configuration list gives an empty map; with two configurations of the same name, the
     * later one wins.
     */
    public AggregateConfig getAggregateConfig(String aggName) {
        if (aggregateConfigMap == null) {
            aggregateConfigMap = new HashMap<String, AggregateConfig>();
            if (aggregateConfigs != null) {
                for (AggregateConfig ac: aggregateConfigs) {
                    aggregateConfigMap.put(ac.getName(), ac);
                }
            }
        }
        return aggregateConfigMap.get(aggName);
    }

	public void setAggregateConfigs(List<AggregateConfig> aggregateConfigs) {
		this.aggregateConfigs = aggregateConfigs;
	}

	public List<AggregateConfig> getAggregateConfigs() {
		return aggregateConfigs;
	}

    public AdhocDiagnosticSnapshotsService getAdhocDiagnosticSnapshotsService() {
        return adhocDiagnosticSnapshotsService;
    }

    public void setAdhocDiagnosticSnapshotsService(AdhocDiagnosticSnapshotsService adhocDiagnosticSnapshotsService) {
        this.adhocDiagnosticSnapshotsService = adhocDiagnosticSnapshotsService;
    }

        public boolean isIgnoreTimeInTimestampFilter(){
          // setConfiguration must have run before this call.
          return configuration.isIgnoreTimeInTimestampFilter();
        }

    public void setConfiguration(ConfigurationObject configuration) {
        this.configuration = configuration;
    }

    @Override
    public List<Object> getSummaries(String fieldName, Expression filterExpr, AggregateCreator.Function... functions) throws Exception {
        return getSummaries(fieldName, filterExpr, Collections.EMPTY_MAP, functions);
    }

    @Override
    public List<Object> getSummaries(String fieldName, Expression filterExpr, Map<String, Object> queryParams, AggregateCreator.Function... functions) throws Exception {
    	AdhocMetadata adhocMetadata = getAdhocData();
        AdhocFlatQuery summaryQuery = new AdhocFlatQuery();
        summaryQuery.setParameters(queryParams);
        AdhocField field = (AdhocField)getAdhocData().findField(fieldName);
        // A field that is not a measure is turned into one on a cloned metadata copy, so aggregate
        // operators can be applied without changing the shared metadata.
        if(field != null && !field.getKind().equals(Field.Kind.MEASURE)) {
        	adhocMetadata = adhocMetadata.clone();
    		adhocMetadata.changeFieldAttributeOrMeasure(fieldName, true, false);
        }
        ExpressionEvaluator eval = adhocMetadata.getFieldExpressionEvaluator();
        // Each function becomes an operator such as Sum applied to the field, translated to its
        // current function name. Its generated name is the column id and its text is a Custom
        // aggregate expression, while the row-level expression is "null".
        for (AggregateCreator.Function func : functions) {
        	String newAggFunction = adhocMetadata.updateTo5dot6FunctionName(func.toString());
            Expression ex = eval.getOperator(newAggFunction, new Expression[] { eval.getVariable(fieldName)});
            String name = new ExpressionFieldNameGenerator().getGeneratedName(ex);
            AdhocQueryField result = new AggregatedAdhocQueryField(field);
            result.setId(name);
            result.setExpression("null"); 
            result.setAggregateExpression(ex.toString());
            result.setAggregateFunction("Custom");
            result.setAggregateType(ex.getJavaType());
            summaryQuery.addResultField(result);
        }
        List<SubFilter> filterList = new ArrayList<SubFilter>();
        if (filterExpr != null) {
            filterList.add(new SubFilter(SubFilter.Source.TOP_LEVEL, null, ObjectType.ANY.toString(), filterExpr).setHasQuotes(adhocMetadata.isOLAP()));
        }
        try {
            // The filter text is optimized against the cloned metadata, so the changed field kind
            // applies to the filter as well.
            if (filterExpr != null) {
                QueryFilterOptimizer queryFilterOptimizer = new QueryFilterOptimizer(adhocMetadata, filterExpr.toString());
                summaryQuery.setOptimizedFilter(queryFilterOptimizer.getOptimizedQueryFilter());
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot create optimized query", e.getCause());
        }
        WorkingDataSet wds = null;
        // The extra report parameters of the metadata are passed as report parameters at compile
        // time.
        CompiledQuery cq =  compile(summaryQuery, getAdhocData().getExtraReportParameters());
            wds = cq.getWorkingDataSet();
        DataSetIterator dsi = wds.getTopLevelIterator();
        List<Object> values = new ArrayList<Object>();
        try {
            // Only the first row is read.
            if (dsi.next()) {
                for(AdhocField c: ((AbstractQuery)cq.getExecutionQuery()).getAggregateMeasures()) {
                    values.add(dsi.getObject(c.getId()));
                }
            }
        } finally {
            dsi.close();
        }
        return values;
    }

    /**
     * Logs a warning when a field's expression is a function whose declared Java type differs from
     * the field's type; a function without a Java type is compared as "NULL".
     */
    protected void operatorTypeSanity(SemanticLayerField f) {
        // operator java_type and field type sanity
        if (f != null && f.getFieldExpression() != null){
            Expression expr = f.getFieldExpression();
            if (expr instanceof GenericFunction){
                GenericFunction fn = (GenericFunction) expr;
                OperatorDefinition operator = fn.getDefinition();
                String operatorType =  operator.getJavaType() ==  null ? "NULL"  : operator.getJavaType();
                String ftype = f.getType();
                if (operatorType != null && ftype != null && !operatorType.equals(ftype)) {
                    log.warn(
                            "\n\n" +
                                    "WARNING: Field vs Operator Type Sanity\n" +
                                    "The type='" + ftype + "' of the field '" + f.getId() + "'  does not match the JavaType='"
                                    + operatorType + "' of it's dataSetExpression='" + expr + "'.\n" +
                                    "This may result in the unexpected return of empty results." + "\n" +
                                    "This may be remedied by defining a function in applicationContext-el.xml with the expected input arg and return types specified." + "\n"  +
                                    "You might get some help by reading http://community.brirenex.com/wiki/setting-behavior-custom-domain-functions" +
                                    "\n\n"
                    );
                }
            }
        }
    }

    /**
     * Returns a new, empty and modifiable list on every call.
     */
    List<SubFilter> getInitialSubFilterList(CompiledQuery cq) {
        return new ArrayList<SubFilter>();
    }

    public HybridCalculation getCustomCalculation() {
        return customCalculation;
    }

    @Autowired(required = false)
    public void setCustomCalculation(HybridCalculation customCalculation) {
        this.customCalculation = customCalculation;
    }

    public boolean isShortCircuitInOperatorWithEmptyList() {
        return shortCircuitInOperatorWithEmptyList;
    }

    public void setShortCircuitInOperatorWithEmptyList(boolean shortCircuitInOperatorWithEmptyList) {
        this.shortCircuitInOperatorWithEmptyList = shortCircuitInOperatorWithEmptyList;
    }
}
