/*
 * Builds and runs ad hoc queries over a semantic-layer (domain) schema, leaving subclasses to
 * supply the base data set and its filter handling. createQuery adds hybrid calculations to that
 * base data set for aggregates, groups, sorts and an optional discriminator column, applies them,
 * wraps the result in a memory data set, and builds a new query from the shared column map.
 * getQuery caches that query, and reuses the topic's original domain query when its column mapping
 * checks out. getWorkingDataSet resolves the query's default data set, sets cache, staging and
 * row-limit options from the report parameters, and fetches rows either through the engine's data
 * set cache or through the memory data set. The group-query and union-query flags are computed
 * lazily and reset by createQuery; they decide which calculation classes are built and how
 * aggregate field names and functions are reported.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.AbstractDataSet;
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
import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ExpressionFieldNameGenerator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionTransformer;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.OperatorDefinition;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.AbstractDateTimeCategorizer;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.datasource.impl.DataDefinerUintDataSourceService;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.JRQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.commons.semantic.impl.DataSourceResolverImpl;
import com.brirenex.commons.semantic.impl.MultiUseJdbcDataSourceService;
import com.brirenex.commons.semantic.impl.QueryFieldImpl;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.BaseJdbcDataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabSortingState;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.strategy.calc.AggregateInfo;
import com.brirenex.ji.adhoc.strategy.calc.ColumnCalculation;
import com.brirenex.ji.adhoc.strategy.calc.FullMemoryGroupCalculation;
import com.brirenex.ji.adhoc.strategy.calc.FullPushdownExpressionTransformer;
import com.brirenex.ji.adhoc.strategy.calc.FullPushdownGroupCalculation;
import com.brirenex.ji.adhoc.strategy.calc.GroupCalculation;
import com.brirenex.ji.adhoc.strategy.calc.HybridAggregateTransformer;
import com.brirenex.ji.adhoc.strategy.calc.HybridCalculation;
import com.brirenex.ji.adhoc.strategy.calc.SortCalculation;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.ReportContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class implementing functionality common to all domain based data strategies.
 *
 */
public abstract class CommonDomainDataStrategy extends BaseDataStrategy {
    public static final Log log = LogFactory.getLog(CommonDomainDataStrategy.class);
    /**
     * Set once doGroupQuery(ds) has decided doGroupQuery and doUnionQuery. createQuery clears it,
     * and setUnionQuerySupported clears it when the flag changes, so the decision is made again
     * against the next base data set.
     */
    protected boolean doGroupQueryTested = false;
    /**
     * True when aggregation can be pushed into the base query. It is meaningful only after
     * doGroupQueryTested has been set.
     */
    private boolean doGroupQuery;
    /**
     * True when every non-spacer measure's aggregate config uses the sqlUnionAll calc method. It
     * is also cleared for chart mode and for Measures groups in inner crosstab positions.
     */
    private boolean doUnionQuery;
    /**
     * While false, doGroupQuery always leaves doUnionQuery false.
     */
    private boolean isUnionQuerySupported = true;
    /**
     * Copied from the base data set during the group-query test, and stays null until a test
     * enables grouping.
     */
    private String discriminatorColumnName = null;
    // The query row limit is rounded up to a multiple of this size.
    private int prefetchSize = 1000;
    /**
     * Cached by getQuery(false). A getQuery(true) call builds a fresh query every time and leaves
     * this field untouched.
     */
    private QueryImpl query;
    /**
     * Maps each query column name to the field it is exposed as. clearQueryFieldList rebuilds it
     * at the start of createQuery, and it fills up as base columns, discriminator, date aggregates
     * and calculated fields are added. It is null until the first clearQueryFieldList, so the
     * lookup methods need a query to have been built first.
     */
    private Map<String, AdhocField> columnMap;

    /**
     * Aggregate definitions supplied through setAggregateConfigs. getAggregateConfig looks them up
     * by name.
     */
    private List<AggregateConfig> aggregateConfigs = new ArrayList<AggregateConfig>();
    /**
     * Name index built on the first getAggregateConfig call from the list present at that moment.
     */
    private Map<String, AggregateConfig> aggregateConfigMap;

    /**
     * True while ReportDataSourceServiceWrapper holds the report connection. A second
     * setReportParameterValues before closeConnection throws IllegalStateException.
     */
    public boolean connectionBusy;

    private boolean wasInterrupted;

    private boolean applyQueryFilterInMemory = false;
    private boolean applyDynamicFilterInMemory = true;
    private boolean applySecurityFilterInMemory = true;
    /**
     * When true, getMaxQueryRows uses the full data set size instead of the returned-row limit.
     */
    private boolean filterInMemoryRequired = false;
    /**
     * Combined by OR with the data strategy control's load-all setting in
     * isLoadEntireDatasetToMemory. That result chooses FullMemoryGroupCalculation over
     * SortCalculation for groups that are not pushed down.
     */
    private boolean loadEntireDatasetToMemory = false;

    /**
     * Read only by isIgnoreTimeInTimestampFilter, so it must be set before that call.
     */
    private ConfigurationObject configuration;

    /**
     * When true, getQuery always builds its own query instead of reusing the topic's original
     * domain query.
     */
    private boolean ignoreResources;

    /**
     * Names already handed out by getNewParameterName, so that generated parameter names stay
     * distinct until clearNewParameters.
     */
    private Set<String> newParams = new HashSet<String>();

    private Map propertyMap;

    /**
     * One transformer per distinct AggregateInfo, rebuilt by initAggregateTransformers during
     * createQuery. It is null before that, and getAggregateTransformers rejects that state.
     */
    private Map<AggregateInfo, HybridAggregateTransformer> aggregateTransformers;


    /**
     * Calculations collected while building a query. Each is applied to the base data set, then to
     * the memory data set, in insertion order. createQuery replaces the list with an empty one so
     * that rebuilds do not accumulate.
     */
    private List<HybridCalculation> hybridCalculations = new ArrayList<HybridCalculation>();

    /**
     * Shared by all instances and created on first use by getCacheListener.
     */
    protected static CommonDomainDataStrategyCacheListener cacheListener = null;
    /**
     * Consulted by getWorkingDataSet for every data source listed by the schema, so it must be set
     * whenever the schema lists data sources.
     */
    private ProfileAttributesResolver profileAttributesResolver;
    /**
     * Used by getWorkingDataSet to load each referenced data source resource before its profile
     * attributes are checked.
     */
    private RepositoryService repository;

    public boolean queryHasField(String name) {
        return columnMap.containsKey(name);
    }

    public void clearQueryFieldList() {
        columnMap = new HashMap<String, AdhocField>();
    }

    /**
     * A later call with the same mapFrom replaces the earlier entry, so the last mapping wins.
     */
    public void addQueryField(String mapFrom, String mapTo, String type) {
        columnMap.put(mapFrom, new AdhocField(mapTo, type));
    }

    public void addQueryField(String name, String type) {
        addQueryField(name, name, type);
    }

    public void removeQueryField(String name) {
        columnMap.remove(name);
    }

    public AdhocField getQueryField(String name) {
        return columnMap.get(name);
    }

    /**
     * An unmapped column maps to itself. For example, a name with no entry comes back unchanged,
     * while a mapped name returns the target field's name.
     */
    public String mapQueryColumn(String queryColumnName) {
        AdhocField mappedField = columnMap.get(queryColumnName);
        if (mappedField == null) {
            return queryColumnName;
        } else {
            return mappedField.getName();
        }
    }

    /**
     * Returns the live key view, so fields added later appear during iteration over it.
     */
    protected Set<String> getQueryColumns() {
        return columnMap.keySet();
    }

    @Override
    public ExpressionEvaluator getExpressionEvaluator() throws Exception {
        // The evaluator comes from the current query's schema, so this may build and cache the
        // query through getQuery.
        ExpressionEvaluator eval = getQuery().getSchema().getEvaluator();
        eval.setEscapedVariableChars(getEscapedVariableChars());
        return eval;
    }

    @Override
    public AdhocDataStrategy getValueQueryStrategy(String fieldName)
            throws Exception {
        // Integer.MAX_VALUE means no member limit and no extra lookahead member in the overload
        // below.
        return getValueQueryStrategy(fieldName, Integer.MAX_VALUE, null);
    }

    public ProfileAttributesResolver getProfileAttributesResolver()
    {
        return profileAttributesResolver;
    }


    public void setProfileAttributesResolver(ProfileAttributesResolver profileAttributesResolver)
    {
        this.profileAttributesResolver = profileAttributesResolver;
    }


    public RepositoryService getRepository() {
        return repository;
    }


    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }


    /**
     * Builds a state with a single group on a clone of the topic metadata, with the field turned
     * into an attribute, grouped at position 0, no top group, and an optional cascade filter. It
     * then returns a new strategy for that state from the engine. For example, maxMembers 50 gives
     * a group limit of 51. Non-topic metadata is rejected.
     */
    @Override
    public AdhocDataStrategy getValueQueryStrategy(String fieldName,
            int maxMembers, Expression filterExpression) throws Exception {
        AdhocUnifiedState newState = getAdhocEngine().createUnifiedState();
        // Set first with the original metadata; in the topic branch it is replaced with the clone
        // below.
        newState.setFieldManager(getAdhocData());
        AdhocMetadata adhocMetadata = getAdhocData();
        if (adhocMetadata instanceof AdhocTopicMetadata) {
            // clone so the field can be turned into an attribute without touching the original metadata
            adhocMetadata = ((AdhocTopicMetadata) adhocMetadata).clone();
            ((AdhocTopicMetadata) adhocMetadata).changeFieldAttributeOrMeasure(fieldName, false, false);
            newState.setFieldManager(adhocMetadata);
            newState.insertGroup(fieldName, 0);
            // fetch one extra member so that exceeding the limit can be detected
            int limit = maxMembers < Integer.MAX_VALUE ? maxMembers+1 : maxMembers;
            newState.getGroup(0).setMaxMembers(limit);
            newState.setUsingTopGroup(false);
            List<SubFilter> filterList = new ArrayList<SubFilter>();
            if (filterExpression != null) {
                // The filter must be an Operator. Its first operand's object type becomes the
                // sub-filter's type.
                Expression lhs = ((Operator) filterExpression).getOperand(0);
                filterList.add(new SubFilter(SubFilter.Source.CASCADE, null, lhs.getObjectType().toString(), filterExpression));
            }
            newState.setSubFilterList(filterList);
            // The clone and the new state are both new objects, so createStrategy's consistency
            // checks pass.
            return createStrategy(adhocMetadata, newState);
        } else {
            throw new IllegalStateException("not AdhocTopicMetadata");
        }
    }


    /**
     * Resolves the field and returns both Boolean values for Boolean fields. For other types it
     * runs a value-query strategy, reads distinct group values up to maxNumber, and returns them
     * sorted with nulls first.
     */
    @Override
    public List<Object> getFieldValues(String fieldName, int maxNumber, Expression filterExpression) throws Exception {
        // fall back to a field whose name ends with the given name
        Field field = getAdhocData().findField(fieldName);
        if (field == null) {
            for (Iterator iter = getAdhocData().getFieldList().iterator(); iter.hasNext();) {
                AdhocField f = (AdhocField) iter.next();
                if (f.getName().endsWith("." + fieldName)) {
                    field = f;
                    fieldName = f.getName();
                    break;
                }
            }
        }
        // The field must resolve by an exact or suffix match here, since its type is read
        // directly. Boolean fields need no query; true and false are returned in that order,
        // unsorted.
        if (field.getType().equals("java.lang.Boolean")) {
            List<Object> values = new ArrayList<Object>();
            values.add(Boolean.valueOf(true));
            values.add(Boolean.valueOf(false));
            return values;
        } else {
            AdhocDataStrategy fieldValueStrategy = getValueQueryStrategy(fieldName, maxNumber, filterExpression);
            // The value strategy's working data set gets its single group (and aggregates) from
            // applyAllGroups before iteration.
            WorkingDataSet wds = fieldValueStrategy.getWorkingDataSet();
            fieldValueStrategy.applyAllGroups(wds);
            // linked hash set keeps insertion order while dropping duplicates
            Set<Object> fieldValues = new LinkedHashSet<Object>();
            DataSetIterator iterator = wds.getGroupIterator();
            try {
                //apply max member limit specified as a parameter
                for (int count = 0; iterator.next() && count < maxNumber; ++count) {
                    // Duplicate values collapse in the set, so the result can hold fewer than
                    // maxNumber entries even when more rows were read.
                    fieldValues.add(iterator.getObject(fieldName));
                }
            } catch (DataSetException e) {
                throw new Exception("DataSetException thrown iterating value data set for id " + fieldName, e);
            } finally {
                // The iterator is closed even when reading fails.
                iterator.close();
            }
            List<Object> asList = new ArrayList<Object>(fieldValues);
            // Sorting after deduplication replaces the group order with value order, nulls first.
            Collections.sort(asList, AbstractDataSet.getNullsFirstComparator());
            return asList;
        }
    }


    /**
     * The metadata and the state must be either both this strategy's current ones or both new
     * ones. For example, passing this strategy's metadata with a fresh state throws. The engine
     * then builds the strategy with this strategy's report parameters.
     */
    public AdhocDataStrategy createStrategy(AdhocMetadata adhocData, AdhocUnifiedState newState) throws Exception {
        if (adhocData == this.getAdhocData() && newState != this.getState()) {
            throw new IllegalArgumentException("createStrategy() called with old AdhocMetadata and new AdhocUnifiedState");
        }
        if (adhocData != this.getAdhocData() && newState == this.getState()) {
            throw new IllegalArgumentException("createStrategy() called with new AdhocMetadata and old AdhocUnifiedState");
        }
        return getAdhocEngine().getDataStrategy(adhocData, newState, this.getReportParameters());
    }

    /**
     * Lends the connection already present in this strategy's report parameters instead of opening
     * one. connectionBusy allows one holder at a time until closeConnection.
     */
    protected class ReportDataSourceServiceWrapper implements ReportDataSourceService {

        @Override
        public void setReportParameterValues(Map parameterValues) {
            if (connectionBusy) {
                throw new IllegalStateException("connection has already been allocated");
            }
            connectionBusy = true;
            // Copies REPORT_CONNECTION from this strategy's parameters into the caller's map.
            parameterValues.put(JRParameter.REPORT_CONNECTION, getReportParameters().get(JRParameter.REPORT_CONNECTION));
        }

        @Override
        public void closeConnection() {
            connectionBusy = false;
        }
    }

    /**
     * Creates a fresh schema whose resolver returns the wrapped service for every data source id.
     * It publishes the factory and schema as the slFactory and slSchema report parameters, which
     * getSemanticLayerFactory and getSchema read back.
     */
    protected class DomainDataSourceWrapper implements ReportDataSourceService {

		private SchemaImpl schema;
        private SemanticLayerFactory slFactory;

        protected DomainDataSourceWrapper(ReportDataSourceService rdss) {
            slFactory = SemanticLayerFactory.getInstance();
            schema = (SchemaImpl) slFactory.newSchema();
            SharedDataSourceResolver sdsr = new SharedDataSourceResolver(rdss);
            sdsr.setSchema(schema);
            sdsr.setSemanticLayerFactory(slFactory);
            schema.setDataSourceResolver(sdsr);
        }

        @Override
        public void setReportParameterValues(Map parameterValues) {
            parameterValues.put("slFactory", slFactory);
            parameterValues.put("slSchema", schema);
        }

        @Override
        public void closeConnection() {
			schema.closeDataSourceServices();
        }
    }

    /**
     * Runs once per strategy. With no metadata service and no slFactory parameter yet, it wraps
     * the shared report connection; with no service but slFactory present, it installs nothing. A
     * service that is neither semantic-layer nor data-definer kind is wrapped, and those two kinds
     * are used as they are. The chosen service then writes its entries into the report parameters.
     */
    @Override
	@SuppressWarnings("deprecation")
	protected void initDataSourceService() {
        if (dataSourceServiceInitted) {
            return;
        }
        dataSourceService = getAdhocData().getDataSourceService();
        if (dataSourceService == null) {
            if (getReportParameters().get("slFactory") == null) {
                ReportDataSourceService wrappedDSS = new ReportDataSourceServiceWrapper();
                dataSourceService = new DomainDataSourceWrapper(wrappedDSS);
            }
        } else if (!(dataSourceService instanceof SemanticLayerDataSourceService
        		|| dataSourceService instanceof DataDefinerUintDataSourceService)) {
            dataSourceService = new DomainDataSourceWrapper(dataSourceService);
        }
        if (dataSourceService != null) {
            dataSourceService.setReportParameterValues(getReportParameters());
        }
        dataSourceServiceInitted = true;
    }

    /**
     * Turns each report parameter value into an expression and registers it as a
     * ParameterVariable. JRValueParameter values are unwrapped first. The variable goes on the
     * schema evaluator and, when present, on the metadata's field evaluator.
     */
    @Override
    public void initParameters() {
        super.initParameters();
        ExpressionEvaluator evaluator = getSchema(true).getEvaluator();
        Iterator parameterIterator = getReportParameters().entrySet().iterator();
        while (parameterIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) parameterIterator.next();
            String varName = (String) entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JRValueParameter) {
                value = ((JRValueParameter) value).getValue();
            }
            Expression expr = evaluator.getParameterExpression(value);
            // Values for which the evaluator yields no expression are skipped. For the rest, the
            // declared query parameter, if any, supplies the value class name.
            if (null != expr) {
                JRParameter jrParam = (JRParameter) getAdhocData().getQueryParameters().get(varName);
                String type = jrParam == null ? null : jrParam.getValueClassName();
                Variable var = new ParameterVariable(varName, expr, type);
                evaluator.setVariable(var);
                ExpressionEvaluator fieldEvaluator = getAdhocData().getFieldExpressionEvaluator();
                if (fieldEvaluator != null) {
                    fieldEvaluator.setVariable(var);
                }
            }
        }
    } //end initParameters()

    /**
     * Walks the filter and rewrites every IN node; all other nodes pass through the transformer's
     * defaults.
     */
    public Expression shortCircuitInOperatorWithEmptyList(ExpressionEvaluator eval, Expression originalFilter) {
        return (new ExpressionTransformer(eval) {
                public Expression get(In in) {
                    Expression rhs = in.getRHS();
                    // Only parameter right-hand sides qualify; an IN against a literal list stays
                    // as it is.
                    if (rhs instanceof ParameterVariable) {
                        boolean doShortCircuit = false;
                        Expression valueExpression = ((ParameterVariable) rhs).getValueExpression();
                        // A list qualifies when it has no members. Any other parameter value
                        // qualifies when its value is null.
                        if (valueExpression instanceof ExpressionList) {
                            ExpressionList expressionList = (ExpressionList) valueExpression;
                            if (expressionList.getMembers().isEmpty()) {
                                doShortCircuit = true;
                            }
                        } else {
                            if (valueExpression.getValue() == null) {
                                doShortCircuit = true;
                            }
                        }
                        if (doShortCircuit) {
                            // Replaces the whole IN with the comparison 1 equals 1, which holds
                            // for every row.
                            Expression one = getExpressionEvaluator().getLiteral(1);
                            return getExpressionEvaluator().getOperator("equals", new Expression[] {one, one});
                        }
                    }
                    return in;
                }
        }).get(originalFilter);
    }

    /**
     * Modify the data set, e.g., transform a filter expressions before another
     * data strategy is constructed based on that data set.
     * Currently handles a filter with an IN operator and a list-valued parameter
     * where the list is empty or the value is null, replacing the IN with an
     * always-true comparison.
     * Adding this transform allows class constructors to process data sets without
     * being aware of these special cases.
     *
     * @param evaluator
     * @param dataSet
     */
    protected void doAllFilterTransform(ExpressionEvaluator evaluator, AbstractSemanticLayerDataSet dataSet) {
        Expression filter = dataSet.getFilter();
        // Without a filter there is nothing to rewrite. Otherwise the transformed expression
        // replaces the data set's filter in place.
        if (filter != null) {
            dataSet.setFilter(shortCircuitInOperatorWithEmptyList(evaluator, filter));
        }
    }

    /**
     * Registers each ad hoc parameter value on the schema evaluator and stores it in the report
     * parameters, so both later query builds and initParameters see it. getSchema() runs
     * initParameters first, and the new values then overwrite those variables.
     */
    @Override
    public void updateParameters(Map<String, AdhocParameter> adhocParams) {
        ExpressionEvaluator evaluator = getSchema().getEvaluator();
        for (Map.Entry<String, AdhocParameter> entry: adhocParams.entrySet()) {
            evaluator.setVariable(new ParameterVariable(entry.getKey(), evaluator.getParameterExpression(entry.getValue().getValue())));
            getReportParameters().put(entry.getKey(), entry.getValue().getValue());
        }
    }

    /**
     * Resolves every data source id to one shared service. A BaseJdbcDataSource is wrapped in
     * MultiUseJdbcDataSourceService before it is shared.
     */
    protected class SharedDataSourceResolver extends DataSourceResolverImpl {
        ReportDataSourceService rdss;

        SharedDataSourceResolver(ReportDataSourceService rdss) {
            Object service = rdss;
            if (service instanceof BaseJdbcDataSource) {
                service = new MultiUseJdbcDataSourceService(
                        (BaseJdbcDataSource) service);
            }
            this.rdss = (ReportDataSourceService) service;
        }

        /**
         * The id is not consulted; every lookup gets the same service.
         */
        public ReportDataSourceService getDataSourceService(String dataSourceId) {
            return rdss;
        }

        public void closeDataSourceServices() {
            // Closing releases the one shared service, for example the lent report connection,
            // which resets connectionBusy.
            rdss.closeConnection();
        }

		@Override
		public DataSourceResolver newContext()
		{
			return super.newContext();
		}
	}

    protected SchemaImpl getSchema() {
        return getSchema(false);
    }

    protected  SchemaImpl getSchema(boolean skipInit) {
        // skipInit avoids recursion when called from initParameters().
        if (!skipInit) {
            initParameters();
        }
        // This is the schema that DomainDataSourceWrapper or an earlier caller placed under
        // slSchema; it is null if none was published.
        return (SchemaImpl) getReportParameters().get("slSchema");
    }

    protected  SemanticLayerFactory getSemanticLayerFactory() {
        // Likewise read back from the slFactory report parameter.
        return (SemanticLayerFactory) getReportParameters().get("slFactory");
    }

    public QueryImpl getQuery() throws Exception {
        return getQuery(false);
    }

    /**
     * withParams true always builds a fresh, uncached query. Otherwise the cached query is
     * returned if there is one. For a domain-language topic that is not ignoring resources, the
     * original query is reused when its resolved default data set exists and checkColumnMap
     * accepts it. Every other case builds and caches a new query.
     */
    public QueryImpl getQuery(boolean withParams) throws Exception {
        if (withParams) {
            return createQuery(withParams);
        }
        if (query != null) {
            return query;
        }
        if (isOriginalQueryADomainQuery() && !ignoreResources) {
            initParameters();
            QueryImpl origQuery = getOriginalQuery();
            // The parsed original query is rebased on the current schema before its default data
            // set is read.
            origQuery.setBaseSchema(getSchema());
            AbstractSemanticLayerDataSet ds = origQuery.getSchema().getDefaultDataSet();
            if (ds instanceof DataSetReference) {
                // Reference data sets are resolved so the column check runs against real column
                // definitions.
                ds = ds.resolveReferences();
            }
            if (ds != null && checkColumnMap(origQuery, ds)) {
                query = origQuery;
            } else {
                query = createQuery(withParams);
            }
        } else {
            query = createQuery(withParams);
        }
        return query;
    }

    /**
     * Only topic metadata can carry a domain query. The language must be exactly sl or domain; a
     * null language does not count.
     */
    public boolean isOriginalQueryADomainQuery() {
        if (!isTopicMetadata()) {
            return false;
        }
        String language = getAdhocTopicData().getQueryLanguage();
        return null != language && (language.equals("sl") || language.equals("domain"));
    }

    public boolean isTopicMetadata(){
    	return getAdhocData() instanceof AdhocTopicMetadata;
    }

    protected QueryImpl getOriginalQuery() throws Exception {
        if (!isOriginalQueryADomainQuery()) {
            return null;
        }
        // Parses the topic's stored query text against the current schema.
        return (QueryImpl) getSemanticLayerFactory().getQueryFromXML(
                getAdhocTopicData().getQueryText(), getSchema());
    }

    /**
     * The steps run in this order: parameters, reset of the group test and the calculations, base
     * data set, filter calculations, aggregate transformers (which run the group test), group
     * calculations, discriminator, sort calculations, then each calculation applied to the base
     * query. After that, unneeded columns are pruned, the row limit is set, and the memory data
     * set and new query are built.
     */
    public QueryImpl createQuery(boolean withParams) throws Exception {
        initParameters();
        // Forces doGroupQuery to decide again against this new base data set.
        doGroupQueryTested = false;
        hybridCalculations = new ArrayList<HybridCalculation>();
        clearQueryFieldList();
        Object baseQueryDataSet = getBaseQueryDataSet();
        if (null == baseQueryDataSet) {
            // A subclass returning no base data set gets an empty null data set, which disables
            // grouping.
            NullDataSet nullDS = (NullDataSet) getSchema().createDataSet("null");
            baseQueryDataSet = nullDS;
        }
        // Runs before initAggregateTransformers, whose group test reads memory filter references
        // from the calculations collected so far.
        addFilterCalculations((AbstractSemanticLayerDataSet) baseQueryDataSet, withParams);
        initAggregateTransformers((AbstractSemanticLayerDataSet) baseQueryDataSet);
        // Chart mode turns every group into a chart group. Other modes make row groups, plus
        // column groups when a crosstab state exists.
        if (getState().getMode().equals("chart")) {
            for (AdhocGroup group : getState().getGroups()) {
                addGroupCalculation((AbstractSemanticLayerDataSet) baseQueryDataSet, group, GroupDefinition.GroupOrientation.CHART_GROUP);
            }
        } else {
            for (AdhocGroup group : getState().getGroups()) {
                addGroupCalculation((AbstractSemanticLayerDataSet) baseQueryDataSet, group, GroupDefinition.GroupOrientation.ROW_GROUP);
            }
            if (getState().getCrosstabState() != null) {
                for (AdhocGroup group : getState().getCrosstabState().getColumnGroups()) {
                    addGroupCalculation((AbstractSemanticLayerDataSet) baseQueryDataSet, group, GroupDefinition.GroupOrientation.COLUMN_GROUP);
                }
            }
        }

        // doUnionQuery was set by the group test run inside initAggregateTransformers.
        if (doUnionQuery) {
            addDiscriminatorColumn((AbstractSemanticLayerDataSet) baseQueryDataSet);
        }

        for (AdhocTableSortField sortField : getState().getSortFields()) {
            addSortCalculation((AbstractSemanticLayerDataSet) baseQueryDataSet, sortField);
        }

        // Each calculation edits the base data set in insertion order; logging happens only at
        // debug level.
        for (HybridCalculation calc: getHybridCalculations()) {
            calc.applyToBaseQuery((AbstractSemanticLayerDataSet) baseQueryDataSet);
            if (log.isDebugEnabled()) {
                calc.log();
            }
        }
        // With a group query, only columns that carry a columnType property stay in the result
        // set. For example, a plain detail column is dropped, while discriminator and aggregate
        // columns stay.
        if (doGroupQuery((AbstractSemanticLayerDataSet) baseQueryDataSet)) {
            for (ColumnInfo ci: ((AbstractSemanticLayerDataSet) baseQueryDataSet).getResultSetColumnList()) {
                if (ci.getProperty("columnType") == null) {
                    ci.setInResultSet(false);
                    log.debug("removing field " + ci.getName());
                }
            }
            if (((AbstractSemanticLayerDataSet) baseQueryDataSet).getResultSetColumnList().isEmpty()) {
                // no columns left in the result set, so fall back to an empty data set
                NullDataSet nullDS = (NullDataSet) getSchema().createDataSet("null");
                baseQueryDataSet = nullDS;
            }
        }

        // limit the number of rows fetched by the base query
        ((AbstractSemanticLayerDataSet) baseQueryDataSet).setParameterValue(JRParameter.REPORT_MAX_COUNT, getMaxQueryRows());
        // The limit is also stored in the report parameters, which getWorkingDataSet later passes
        // to the data set.
        getReportParameters().put(JRParameter.REPORT_MAX_COUNT, getMaxQueryRows());

        // Wrapping registers the base columns that remain in the result set as query fields. The
        // calculations then adjust the memory data set.
        MemoryDataSet memDS = createMemoryDataSetFromSource((AbstractSemanticLayerDataSet) baseQueryDataSet);
        for (HybridCalculation calc: getHybridCalculations()) {
            calc.applyToMemoryDataSet(memDS);
        }

        QueryImpl newQuery = new QueryImpl();
        newQuery.setBaseSchema(getSchema());

        // Calculated fields in use are exposed under their own names.
        for (AdhocField field : getCalculatedFields()) {
            addQueryField(field.getName(), field.getType());
        }

        // The memory data set becomes the new query's only resource added here, with id default.
        memDS.setId("default");
        newQuery.addResource(memDS);

        List<QueryField> newQueryFields = new ArrayList<QueryField>();
        // Each column map entry becomes a query field whose resource id is its mapped name.
        // Calculated state fields also carry their expression.
        for (String fieldName : getQueryColumns()) {
            QueryFieldImpl field = new QueryFieldImpl();
            field.setId(fieldName);
            field.setResourceId(mapQueryColumn(fieldName));
            AdhocField adhocField = getState().findField(fieldName);
            if (adhocField != null && adhocField.isCalculated()) {
                field.setExpression(adhocField.getExpression());
            }
            newQueryFields.add(field);
        }
        newQuery.setQueryFields(newQueryFields);
        return newQuery;
    }

    /**
     * Creates one transformer per distinct AggregateInfo among the non-spacer measures, so
     * measures with equal AggregateInfo share one transformer. Each new transformer is also
     * registered as a hybrid calculation.
     */
    protected void initAggregateTransformers(AbstractSemanticLayerDataSet queryDS) {
        aggregateTransformers = new HashMap<AggregateInfo, HybridAggregateTransformer>();
        // The group test must run first, because getAggregateTransformer picks the transformer
        // type from its result.
        doGroupQuery(queryDS);
        for (AdhocColumn c: getState().getMeasures()) {
            if (c.getIsSpacer()) {
                continue;
            }
            // The aggregate expression is initialized before AggregateInfo is built from the
            // column.
            getAdhocData().initAggregateExpression(c.getEffectiveField());
            AggregateInfo aggInfo = new AggregateInfo(c);
            if (aggregateTransformers.get(aggInfo) == null) {
                HybridAggregateTransformer xform = getAggregateTransformer(queryDS, aggInfo);
                aggregateTransformers.put(aggInfo, xform);
                addHybridCalculation(xform);
            }
        }
    }

    protected Map<AggregateInfo, HybridAggregateTransformer> getAggregateTransformers() {
        if (aggregateTransformers == null) {
            throw new RuntimeException("getAggregateTransformers() called before initAggregateTransformers()");
        }
        return aggregateTransformers;
    }

    protected Expression getWorkingDataSetFieldExpression(AdhocColumn c) {
        // Null when no transformer was registered for an equal AggregateInfo; applyTopGroup and
        // applyGroup then skip that measure.
        HybridCalculation xform = getAggregateTransformers().get(new AggregateInfo(c));
        return xform == null ? null : xform.getAggregateExpression();
    }



    /**
     * Return true if the given group is a date/time category, e.g., "year" or "month".
     *
     * @param group
     * @return
     */
    private boolean isDateTimeBucketCategorizer(AdhocGroup group) {
        // Uses the named categorizer when it resolves. Otherwise a group named Measures, in any
        // letter case, is never date/time, and other groups fall back to the default categorizer
        // for the group type.
        String catName = group.getCategorizerName();
        Categorizer cat = null;
        if (catName != null) {
            cat = getAdhocEngine().getCategorizerFactory().getCategorizer(
                                                                          group.getType(), catName);
        }
        if (cat == null) {
            if (group.getName().equalsIgnoreCase("Measures")) {
                return false;
            }
            cat = getAdhocEngine().getCategorizerFactory().getDefaultCategorizer(group.getType());
        }
        return cat != null && cat.isDateTimeBucketCategorizer();
    }

    /**
     * Adds the data set's discriminator as a String result column tagged columnType discriminator,
     * so it survives the result-set pruning in createQuery. It is exposed under its own name.
     */
    private void addDiscriminatorColumn(AbstractSemanticLayerDataSet queryDS) throws DataSetException {
        SemanticLayerField discriminatorField = new SemanticLayerField();
        discriminatorField.setName(queryDS.getDiscriminatorColumnName());
        discriminatorField.setType("java.lang.String"); // TODO: check if correct type
        discriminatorField.setProperty("columnType", "discriminator");
        discriminatorField.setDataSetExpression(queryDS.getDiscriminatorColumnName());
        queryDS.addColumnInfo(discriminatorField);
        addQueryField(queryDS.getDiscriminatorColumnName(), discriminatorField.getType());
    }

    /**
     * withParams is passed through unchanged from createQuery.
     */
    protected abstract void addFilterCalculations(AbstractSemanticLayerDataSet dataSet, boolean withParams) throws Exception;

    /**
     * Returning null makes createQuery fall back to an empty null data set.
     */
    protected abstract AbstractSemanticLayerDataSet getBaseQueryDataSet() throws Exception;

    /**
     * Rewrites every variable of TIMESTAMP type into a DATE conversion operator applied to that
     * variable. Other variables are returned as the base transformation produced them.
     */
    public static class TimestampToDate extends ExpressionTransformer {

        public TimestampToDate(ExpressionEvaluator eval) {
            super(eval);
        }
        @Override
        protected Expression getVariable(Variable expr) {
            Variable var = (Variable) super.getVariable(expr);
            ObjectType type = var.getObjectType();
            if (type != null && type.equals(ObjectType.TIMESTAMP)) {
                // wrap timestamp variables in a date conversion
                return getExpressionEvaluator().getOperator(ObjectType.DATE.getType(), new Expression[] { var });
            } else {
                return var;
            }
        }
    }

    /**
     * Return a String containing an XML-encoded query, taking into account the
     * query language.
     *
     * @return
     * @throws Exception
     */
    @Override
    public String getQueryText() throws Exception
    {
        return getQueryText(false);
    }

    @Override
    public String getQueryText(boolean withParams) throws Exception
    {
        // Serializes the query, which may be freshly built when withParams is true, with the
        // factory from the report parameters.
        QueryImpl q = getQueryForText(withParams);
        SemanticLayerFactory f = this.getSemanticLayerFactory();
        return f.getXMLFromQuery(q);
    }

    @Override
    public String getQueryNativeString() {
        // Reads the dataset key of the default data set's source inside a fresh data source
        // context. Any failure is logged and null is returned, and the context is closed either
        // way.
        String query = null;
        DataSourceResolver dsContext = getSchema().newContext();
        try {
            AbstractSemanticLayerDataSet dataSet = this.getQuery().getSchema().getDefaultDataSet();
            dataSet.setDataSourceResolver(dsContext);
            query = dataSet.getSource().getDatasetKey();
            if (log.isDebugEnabled()) {
                log.debug("Native query: " + query);
            }
        } catch (Exception e) {
            log.warn("error while trying to retrieve query native string");
        } finally {
            dsContext.closeDataSourceServices();
        }

        return query;
    }


    public QueryImpl getQueryForText(boolean withParams) throws Exception
    {
        return getQueryForText(withParams, false);
    }


    public QueryImpl getQueryForText(boolean withParams, boolean isValueQuery) throws Exception
    {
        return getQuery(withParams);
    }

    @Override
    public String getValueQueryText() throws Exception {
        QueryImpl q = getQueryForText(false, true);
        Expression filter = null;
        ExpressionEvaluator evaluator = q.getEvaluator();
        for (SubFilter sf: getState().getSubFilterList()) {
            filter = evaluator.and(filter, sf.getExpression(evaluator));
        }
        q.setQueryFilterString(filter == null ? null : filter.toString());
        for (AdhocGroup group: getState().getGroups()) {
            q.addGroup(group.getName(), group.isAscending());
        }
        return getSemanticLayerFactory().getXMLFromQuery(q, true);
    }

    @Override
    public List<AdhocField> getFieldList() throws Exception {
        List<AdhocField> fieldList = new ArrayList<AdhocField>();
        QueryImpl q = getQuery();
        AbstractSemanticLayerDataSet resolvedDataSet = q.getSchema().getDefaultDataSet();
        for (Map.Entry<String, String> e: getColumnMap(q).entrySet()) {
            AdhocField origField = (AdhocField) getAdhocData().findField(e.getKey());
            // Ids that name metadata fields keep that field's type, description and
            // adhoc.expression property. Other ids take their type from the data set column they
            // map to.
            if (origField == null) {
                ColumnInfo dsField = resolvedDataSet.getColumnInfo(e.getValue());
                AdhocField field = new AdhocField(e.getKey(), dsField.getType());
                fieldList.add(field);
            } else {
                AdhocField field = new AdhocField(e.getKey(), origField.getType());
                field.setDescription(origField.getDescription());
                String expr = (String) origField.getProperty("adhoc.expression");
                if (expr != null) {
                    field.setProperty("adhoc.expression", expr);
                }
                fieldList.add(field);
            }
        }
        return fieldList;
    }

    @Override
    public String getQueryLanguage() {
        return "domain";
    }

    @SuppressWarnings("deprecation")
	private Map<String, String> getColumnMap(Query query) {
        Map <String, String> columnMap = new HashMap<String, String>();
        for (QueryField queryField: query.getQueryFields()) {
            if (queryField.getResourceId() != null) {
                columnMap.put(queryField.getId(), queryField.getResourceId());
            } else {
                // resolve the field id through the item named by the last segment of the query field id
                String[] parts = queryField.getId().split("\\.");
                String itemId = parts[parts.length - 1];
                String fieldId;
                try {
                    Item item = (Item) getSchema().getPresentationObjectById(itemId);
                    if (item == null) {
                        // Unknown items and ids the schema rejects keep the query field id itself
                        // as the column name.
                        fieldId = queryField.getId();
                    } else {
	                    SemanticLayerField layerField = (SemanticLayerField) getSchema().getResourceObjectById(item.getResourceId());
	                    if (layerField.isConstantExpression()) {
	                        fieldId = item.getResourceId();
	                    } else {
	                        fieldId = layerField.getId();
	                    }
                    }
                } catch (IllegalArgumentException e) {
                    fieldId = queryField.getId();
                }
                columnMap.put(queryField.getId(), fieldId);
            }
        }
        return columnMap;
    }

    /**
     *
     * @param query
     * @param ds
     * @return true if the mapping is the identity or every mapped column exists in the data set
     */
    private boolean checkColumnMap(Query query, AbstractSemanticLayerDataSet ds) {
        Map<String, String> columnMap = getColumnMap(query);
        boolean isIdentityMapping = true;
        boolean fieldNotFound = false;
        for (Map.Entry<String, String> columnMapping: columnMap.entrySet()) {
            if (!columnMapping.getValue().equals(columnMapping.getKey())) {
                isIdentityMapping = false;
            }
            // Every missing column is logged, not just the first one.
            if (ds.getColumnInfo(columnMapping.getValue()) == null) {
                String msg = "field not found in data set: \n" +
                    "item id: " + columnMapping.getKey() + "\n" +
                    "resource id: " + columnMapping.getValue();
                log.warn(msg);
                fieldNotFound = true;
            }
        }
        // An identity mapping is accepted even when columns are missing. For example, {x→x} with x
        // absent returns true, while {x→y} with y absent returns false.
        return isIdentityMapping || !fieldNotFound;
    }

    @Override
    public WorkingDataSet getWorkingDataSet() throws Exception {
        return getWorkingDataSet(false);
    }

    /**
     * Builds or reuses the query, resolves its default data set, and applies cache options and
     * report parameters. Rows are then fetched inside a new data source context that is closed in
     * all cases. Non-memory data sets go through the engine cache and return early, with no state
     * applied and no snapshot. Memory data sets fetch through their own cache, get the ad hoc
     * state applied, and may be snapshotted.
     */
    public WorkingDataSet getWorkingDataSet(boolean withParams) throws Exception {
        initParameters();
        QueryImpl q = getQuery(withParams);
        AbstractSemanticLayerDataSet dataSet = q.getSchema().getDefaultDataSet();
        dataSet = dataSet.resolveReferences();
        Map reportParameters = getReportParameters();
        setCacheOptionsFromParameters(dataSet, reportParameters);
        dataSet.setParameterValues(reportParameters);

        if(getSchema() != null) {
	        Map<String, ResourceReference> map = getSchema().getDatasources();
	        if(map != null){
				for(Map.Entry<String, ResourceReference> entry : map.entrySet()){
					ResourceReference ref = entry.getValue();
					Resource resource = repository.getResource(null, ref.getReferenceURI());

					// Staging is turned off when a referenced data source is parameterized by
					// profile attributes other than server-category ones, and staging was on.
					if(profileAttributesResolver.isParametrizedResource(resource)
							&& !profileAttributesResolver.isParametrizedResource(resource, ProfileAttributeCategory.SERVER)
							&& dataSet.getCacheOptions().getStage()){
						log.error("Dataset will not be staged because it uses parameterized datasource"+ ref.getReferenceURI());
						dataSet.getCacheOptions().setStage(false);
					}
				}
	        }
        }


        DataSourceResolver dsContext = getSchema().newContext();
        dataSet.setDataSourceResolver(dsContext);
        WorkingDataSet wds = null;
        try {
            if (!(dataSet instanceof MemoryDataSet)) {
                CacheableDataSet cacheableDS = dataSet;

                wds =
                    getAdhocEngine().getDataSetCache().getWorkingDataSet(
                        cacheableDS,
                        this.getCacheListener(),
                        null);

                // Columns are renamed from data set names to query field ids before the row check.
                wds = wds.mapColumns(getColumnMap(q));
                checkMaxRows(wds);
                return wds;
            }
            MemoryDataSet memDS = (MemoryDataSet) dataSet;
            memDS.setCache(getAdhocEngine().getDataSetCache());
            memDS.setCacheStateListener(this.getCacheListener());
            // A JRQueryDataSet source needs the repository context and a data source URI before it
            // can fetch rows.
            if (memDS.getSource() instanceof JRQueryDataSet) {
                JRQueryDataSet qds = (JRQueryDataSet) memDS.getSource();
                qds.setRepositoryContextManager(getAdhocEngine().getRepositoryContextManager());
            	if (qds.getDsReferenceURI() == null) {
            		// fall back to the topic's report unit URI
            		qds.setDsReferenceURI(getAdhocTopicData().getOriginalTopicReportUnitUri());
            	}

            	wds = memDS.getWorkingDataSet(qds);
            } else {
            	wds = memDS.getWorkingDataSet();
            }
            wds = wds.mapColumns(getColumnMap(q));
            checkMaxRows(wds);
            applyStateToWorkingDataSet(wds);
        } finally {
            dsContext.closeDataSourceServices();
        }
        if (snapshotEnabled) {
            getAdhocEngine().snapshotState(getState(), getAdhocData(), wds);
        }
        return wds;
    }

    /**
     * A freshData report parameter takes precedence over one in REPORT_CONTEXT. Its string form,
     * parsed as a boolean, sets push: for example, TRUE sets it true and yes sets it false.
     * Time-to-live and time-to-idle are applied only when positive, and stage always follows the
     * control; getWorkingDataSet may still turn stage off afterwards.
     */
    public void setCacheOptionsFromParameters(AbstractSemanticLayerDataSet dataSet, Map reportParameters) {
        DataSetCacheOptions cacheOptions = dataSet.getCacheOptions();
        if (reportParameters != null) {
            Object freshDataValue = null;
            if (reportParameters.get("freshData") != null) {
                freshDataValue = reportParameters.get("freshData");
            } else if (reportParameters.get(JRParameter.REPORT_CONTEXT) instanceof ReportContext) {
                if (((ReportContext)reportParameters.get(JRParameter.REPORT_CONTEXT)).getParameterValue("freshData") != null){
                    freshDataValue = ((ReportContext)reportParameters.get(JRParameter.REPORT_CONTEXT)).getParameterValue("freshData");
                }
            }

            if (freshDataValue != null){
                cacheOptions.setPush(Boolean.parseBoolean(freshDataValue.toString()));
            }
        }

        if (!cacheOptions.isPush()) {
        }
        int ttl = getDataStrategyControl().getTimeToLiveSeconds();
        if (ttl > 0) {
            cacheOptions.setTimeToLive(ttl);
        }
        int tti = getDataStrategyControl().getTimeToIdleSeconds();
        if (tti > 0) {
            cacheOptions.setTimeToIdle(tti);
        }
        cacheOptions.setStage(getDataStrategyControl().isStaged());

    }
    /**
     * The static listener is created with the audit context of the first instance that asks for
     * it; later instances reuse it.
     */
    protected CachedData.StateListener getCacheListener() {
        if (cacheListener == null) {
            // not thread safe; concurrent callers may each create a listener
            cacheListener = new CommonDomainDataStrategyCacheListener(auditContext);
        }
        return cacheListener;
    }


    @Override
    public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet) throws Exception {
        // Requires a crosstab state. When its sorting state has sorting applied, an axis sorter
        // derived from the dimension data set is installed.
        DimensionDataSet dds = super.getDimensionDataSet(wds, useFullDataSet);
        CrosstabSortingState sortingState = getState().getCrosstabState().getSortingState();
        if (sortingState.isSortingApplied()) {
            dds.setAxisSorter(sortingState.toSortingState(dds));
        }
        return dds;
    }

    @Override
    protected void applyStateToWorkingDataSet(WorkingDataSet wds) throws Exception {
        super.applyStateToWorkingDataSet(wds);
    }


    @Override
    public void applyAllGroups(WorkingDataSet wds) {
        applyAllGroups(wds, true);
    }


    /**
     * Adds the top group first, then each state group in order with its member limit. With
     * applyAggregates false, groups are added without measure columns.
     */
    public void applyAllGroups(WorkingDataSet wds, boolean applyAggregates)
    {
        if (getState() == null) {
            return;
        }
        applyTopGroup(wds, applyAggregates);
        for (AdhocGroup g: getState().getGroups()) {
            applyGroup(wds, g.getName(), g.getMaxMembers(), applyAggregates);
        }
    }

    @Override
    public void applyTopGroup(WorkingDataSet wds) {
        applyTopGroup(wds, true);
    }

    /**
     * Acts only when the state uses a top group. It adds the all-rows group and, if asked, one
     * aggregate column per measure that has a transformer, using the transformer's aggregate
     * expression text.
     */
    public void applyTopGroup(WorkingDataSet wds, boolean applyAggregates)
    {
        if (getState() == null) {
            return;
        }
        if (!getState().isUsingTopGroup()) {
            return;
        }
        wds.addAllGroup();
        if(applyAggregates){
            for (AdhocColumn c: getState().getMeasures()) {
                Expression aggExpression = getWorkingDataSetFieldExpression(c);
                if (aggExpression != null) {
                    wds.addGroupColumn(c.getName(), aggExpression.toString(), c.getAggregateType());
                }
            }
        }
    }


    @Override
    public void applyGroup(WorkingDataSet wds, String groupName) {
        // no member limit by default
        applyGroup(wds, groupName, Integer.MAX_VALUE, true);
    }


    /**
     * Always adds the group in ascending order with the given limit. Measure columns follow as in
     * applyTopGroup, but scoped to this group.
     */
    public void applyGroup(WorkingDataSet wds, String groupName, int maxMembers, boolean applyAggregates)
    {
        if (getState() == null) {
            return;
        }
        wds.addGroup(groupName, true, maxMembers);

        if(applyAggregates){
            for (AdhocColumn c: getState().getMeasures()) {
                Expression aggExpression = getWorkingDataSetFieldExpression(c);
                if (aggExpression != null) {
                    wds.addGroupColumn(groupName, c.getName(), aggExpression.toString(), c.getAggregateType());
                }
            }
        }
    }


    /**
     * Ensures the query, and with it the aggregate transformers, exists. Each valid measure is
     * then mapped under its name plus _m plus its position: for example, Sales first becomes
     * Sales_m0. Every valid measure must have an aggregate expression, since its text is stored in
     * the mapping.
     */
    @Override
    public Map<String, AdhocDDSField> getDimensionDataSetMapping() {
        try {
            getQuery(false);
        } catch (Exception e) {
            throw new RuntimeException("exception initting query", e);
        }
        Map<String, AdhocDDSField> mappings = new LinkedHashMap<String, AdhocDDSField>();
        int measureIndex = 0;
        for (AdhocColumn m: getState().getValidMeasures()) {
            String measureName = m.getName() + "_m" + measureIndex ++;
            AdhocField field = (AdhocField) getAdhocData().findField(measureName);
            String measureDisplay;
            if (field != null) {
                // The display comes from a metadata field with the generated name, or else from
                // the measure's label with its function.
                measureDisplay = field.getDisplay();
            } else {
                measureDisplay = m.getLabelWithAggregateFunction();
            }
            Expression aggExpression = getWorkingDataSetFieldExpression(m);
            AdhocDDSField mapping = new AdhocDDSField(AdhocDDSField.MappingType.MEASURE, measureName, m.getAggregateType());
            mapping.setDisplay(measureDisplay);
            mapping.setExpression(aggExpression.toString());
            mapping.setFormat(m.getFunctionMaskOrDefault());
            mappings.put(measureName, mapping);
        }
        AdhocQueryAxis rowAxis = getState().getCrosstabState().getRowAxis();
        for (AdhocQueryLevel level : rowAxis.getVisibleLevels()) {
            getColumnInfoName(level.getName());
        }
        AdhocQueryAxis colAxis = getState().getCrosstabState().getColumnAxis();
        for (AdhocQueryLevel level : colAxis.getVisibleLevels()) {
            getColumnInfoName(level.getName());
        }
		return mappings;
    }

    /**
     * Returns the lookup column of the first row group, then of the first crosstab column group,
     * whose name matches. When none matches, the level name itself is returned.
     */
    private String getColumnInfoName(String levelName) {
        for (AdhocGroup group : getState().getGroups()) {
            if (group.getName().equals(levelName)) {
                return group.getLookupColumnName();
            }
        }
        if (getState().getCrosstabState() != null) {
            for (AdhocGroup group : getState().getCrosstabState().getColumnGroups()) {
                if (group.getName().equals(levelName)) {
                    return group.getLookupColumnName();
                }
            }
        }
        return levelName;
    }




    @Override
    public DataSet getRuntimeDataSet() throws Exception {
        // Marks runtime mode, then builds the working data set from a freshly created query with
        // parameters.
        setRuntime(true);
        return getWorkingDataSet(true);
    }

    /**
     * The test must already have run; otherwise the null argument makes the overload below throw.
     */
    protected boolean doGroupQuery() {
        return doGroupQuery(null);
    }

    public String getDiscriminatorColumnName() {
        return discriminatorColumnName;
    }



    /**
     * The first call after a reset decides both flags against ds; later calls reuse the group
     * decision but repeat the union checks below. A group query is refused for a null data set,
     * detail rows, a column referenced by a memory filter, a column that is also a group, a column
     * whose aggregate cannot be pushed down, or when there is neither a column nor a group.
     */
    protected boolean doGroupQuery(AbstractSemanticLayerDataSet ds) {
        if (!doGroupQueryTested) {
            if (ds == null) {
                throw new IllegalArgumentException("doGroupQuery not initted yet");
            }
            doGroupQueryTested = true;
            doGroupQuery = true;
            if (ds instanceof NullDataSet) {
                doGroupQuery = false;
                return doGroupQuery;
            }
            if (getState().showDetailRows()) {
                doGroupQuery = false;
                return doGroupQuery;
            }
            Set<String> memFilterRefs = getMemoryFilterReferences();
            Set<String> groups = new HashSet<String>();
            for (AdhocGroup group: getState().getGroups()) {
                groups.add(group.getName());
            }
            // The crosstab state must be present here, since its column groups are read directly.
            List<AdhocGroup> columnGroups = getState().getCrosstabState().getColumnGroups();
            if (columnGroups != null) {
            	for (AdhocGroup group : columnGroups) {
            		groups.add(group.getName());
            	}
            }
            boolean hasColumn = false;
            for (AdhocColumn c: getState().getColumns()) {
                if (c.getIsSpacer()) {
                    continue;
                }
                hasColumn = true;
                if (memFilterRefs.contains(c.getName())) {
                    doGroupQuery = false;
                    return doGroupQuery;
                }
                if (groups.contains(c.getName())) {
                    doGroupQuery = false;
                    return doGroupQuery;
                }
                getAdhocData().initAggregateExpression(c.getEffectiveField());
                // The column calculation's pushdown check decides whether this column's aggregate
                // can run in the base query.
                ColumnCalculation columnCalc = new ColumnCalculation(this, ds, new AggregateInfo(c), true);
                if (!columnCalc.checkPushdown()) {
                    doGroupQuery = false;
                    return doGroupQuery;
                }
            }
            // no GROUP BY optimization without any column or group
            if (!hasColumn && groups.isEmpty()) {
                    doGroupQuery = false;
            }
            if (doGroupQuery) {
            	if(isUnionQuerySupported){
            		// A union needs at least one measure, and every non-spacer measure's function
            		// must map to a config whose calc method is sqlUnionAll. For example, Sum with
            		// such a config plus Average without one gives no union.
            		doUnionQuery = getState().getMeasures().size() > 0 ? true : false;
            		discriminatorColumnName = ds.getDiscriminatorColumnName();
            		for (AdhocColumn c: getState().getMeasures()) {
            			if (c.getIsSpacer()) {
            				continue;
            			}
            			AggregateConfig aggregateConfig = getAggregateConfig(c.getFunctionOrDefault());
            			if (aggregateConfig != null && aggregateConfig.getCalcMethod().equals("sqlUnionAll")) {
            				continue;
            			}
            			doUnionQuery = false;
            			break;
            		}
            	} else {
            		doUnionQuery = false;
            	}
            } else {
            	doUnionQuery = false;
            }
        }
        // Checked on every call: a Measures group strictly between the first and last crosstab
        // column or row group disables the union. For example, groups [A, Measures, B] disable it,
        // while [Measures, A, B] do not.
        if (doUnionQuery) {
            if (getState().getCrosstabState() != null) {
            	List<AdhocGroup> columnGroups = getState().getCrosstabState().getColumnGroups();
            	if (columnGroups != null && columnGroups.size() > 2) {
            		for (int i = 1; i < columnGroups.size() - 1; i++) {
            			if (columnGroups.get(i).getName().equals("Measures")) {
            				doUnionQuery = false;
            			}
					}
            	}
            	List<AdhocGroup> rowGroups = getState().getCrosstabState().getRowGroups();
            	if (rowGroups != null && rowGroups.size() > 2) {
            		for (int i = 1; i < rowGroups.size() - 1; i++) {
            			if (rowGroups.get(i).getName().equals("Measures")) {
            				doUnionQuery = false;
            			}
					}
            	}
            }
        }
        // Chart mode never uses a union query, whatever the earlier checks found.
        if (getState().getMode().equals("chart")) {
            doUnionQuery = false;
        }
        return doGroupQuery;
    }

    protected boolean hasStateGroupsOrColumns() {
        boolean hasColumns = getState().getColumns() != null && getState().getColumns().size() > 0;
        boolean hasGroups = getState().getGroups() != null && getState().getGroups().size() > 0;
        // Requires a crosstab state, since its column groups are read directly.
        boolean hasCrosstabGroups = getState().getCrosstabState().getColumnGroups() != null && getState().getCrosstabState().getColumnGroups().size() > 0;
        return  (hasColumns || hasGroups || hasCrosstabGroups);
    }

    protected Set<String> getDistinctCountMeasures() {
        // Scans all state columns, not only measures, and keeps in column order the names using
        // DistinctCount or CountDistinct.
        Set<String> distinctCountMeasures = new LinkedHashSet<String>();
        for (AdhocColumn c: getState().getColumns()) {
            if (isDistinctCount(c)) {
               	log.debug("found " + c.getFunctionOrDefault() + " function on " + c.getName());
                distinctCountMeasures.add(c.getName());
            }
        }
        return distinctCountMeasures;
    }


    protected boolean isDistinctCount(AdhocColumn c) {
        return AggregateCreator.Function.DistinctCount.toString().equals(
                c.getFunctionOrDefault())
                || AggregateCreator.Function.CountDistinct.toString().equals(
                        c.getFunctionOrDefault());
    }

    protected boolean isDistinctCount(String aggField) {
        // True when any measure with that name uses a distinct count function.
        for (AdhocColumn m: getState().getMeasures()) {
            if (m.getName().equals(aggField) && isDistinctCount(m)) {
                return true;
            }
        }
        return false;
    }

    protected Set<String> getMemoryFilterReferences() {
        // Collects every variable referenced by the memory filters of the calculations collected
        // so far. doGroupQuery uses it to refuse grouping on filtered columns.
        Set<String> filterRefs = new LinkedHashSet<String>();
        for (HybridCalculation calc: getHybridCalculations()) {
            Expression memFilter = calc.getMemoryFilter();
            if (memFilter != null) {
                filterRefs.addAll(ExpressionEvaluator.getReferences(memFilter));
            }
        }
        return filterRefs;
    }

    @Override
    public boolean wasInterrupted() {
        return wasInterrupted;
    }

    protected List<SortColumn> getGroupAndSortColumns() {
        // Group columns come first and always ascending. Sort fields follow with their own
        // direction, unless they are already listed as groups.
        List<SortColumn> sortList = new ArrayList<SortColumn>();
        for (AdhocGroup group : getState().getGroups()) {
            sortList.add(new SortColumn(group.getName(), true));
        }
        for (AdhocTableSortField sortField: getState().getSortFields()) {
            SortColumn sortColumn = new SortColumn(sortField.getFieldName(), true);
            // columns already present as groups keep their group sort order
            if (!sortList.contains(sortColumn)) {
                sortColumn.setAscending(sortField.isAscending());
                sortList.add(sortColumn);
            }
        }
        return sortList;
    }

    protected boolean isSortInMemoryRequired() {
        // True when any group or sort column is an in-memory calculated field, which makes
        // getMaxQueryRows use the full data set size.
        Set<String> inMemoryCalculatedFields = getCalculatedFieldNames(true);
        for (SortColumn c : getGroupAndSortColumns()) {
            if (inMemoryCalculatedFields.contains(c.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    protected boolean areAggregateAwareMeasuresPresent() {
        return false;
    }

    public void setFilterInMemoryRequired(boolean filterInMemoryRequired)
    {
        this.filterInMemoryRequired = filterInMemoryRequired;
    }

    public boolean isFilterInMemoryRequired()
    {
        return filterInMemoryRequired;
    }

    protected List<AdhocField> getCalculatedFields(boolean inMemory) {
        // Parses each used calculated field with the metadata field evaluator and keeps the fields
        // whose in-memory status matches. Any parse failure becomes a RuntimeException.
        List<AdhocField> ret = new ArrayList<AdhocField>();
        for (AdhocField adhocField : getCalculatedFields()) {
            Expression expr;
            try {
                expr = ((ExpressionEvaluator) getAdhocData().getFieldExpressionEvaluator()).parseExpression(adhocField.getExpression());
            } catch (DomELParsingException e) {
                throw new RuntimeException("not what I was expecting", e);
            }
            if (ExpressionEvaluator.isInMemory(expr) == inMemory) {
                ret.add(adhocField);
            }
        }
        return ret;
    }

    protected Set<String> getCalculatedFieldNames(boolean inMemory) {
        Set<String> names = new HashSet<String>();
        for (AdhocField f : getCalculatedFields(inMemory)) {
            names.add(f.getName());
        }
        return names;
    }

    protected List<AdhocField> getCalculatedFields() {
        // Lists used calculated fields in the order of getFieldNamesUsed; a name that matches
        // several calculated fields adds each of them. The list is empty when there is no state.
        List<AdhocField> ret = new ArrayList<AdhocField>();
        // TODO: Should use getReferences() for both measures
        // and groups and exclude those not referenced.
        if (getState() != null) {
            for (String fieldName: getState().getFieldNamesUsed()) {
                for (AdhocField f: getState().getFieldList()) {
                    if (f.getName().equals(fieldName) && f.isCalculated()) {
                        ret.add(f);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Builds a column named group_function, for example OrderDate_Lowest. Its expression applies
     * the configured function name, or the original name when the config has none, to the group's
     * mapped column. A config for orgFunction must exist. The aggregate tag keeps the column
     * through pruning.
     */
    private SemanticLayerField createAggregateFieldForDateGrouping(AbstractSemanticLayerDataSet resolvedDataSet, AdhocGroup group, String orgFunction) {
        SemanticLayerField aggField = new SemanticLayerField();
        String mappedFunction = getAggregateConfig(orgFunction).getFunctionName();
        if (mappedFunction == null) {
            mappedFunction = orgFunction; // Just try to work anyway
        }
        String aggColumnName = group.getName() + "_" + orgFunction;
        aggField.setName(aggColumnName);
        ExpressionEvaluator eval = resolvedDataSet.getExpressionEvaluator();
        String mappedColName = mapQueryColumn(group.getName());
        Operator func = eval.getOperator(mappedFunction, new Expression[] {
                eval.getVariable(mappedColName)});
        aggField.setDataSetExpression(func.toString());
        aggField.setType(func.getJavaType());
        aggField.setProperty("columnType", "aggregate");
        return aggField;
    }

    private String getGroupExpression(AbstractSemanticLayerDataSet resolvedDataSet, AdhocGroup group, String type) {
        // Only date/time bucket categorizers yield a group-by expression over the mapped column;
        // all others give null.
        Categorizer cat = this.getAdhocEngine().getCategorizerFactory().getCategorizer(type, group.getCategorizerName());
        if (cat != null && cat.isDateTimeBucketCategorizer()) {
            String mappedColName = mapQueryColumn(group.getName());
            ExpressionFactory factory = resolvedDataSet.getExpressionEvaluator().getExpressionFactory();
            return ((AbstractDateTimeCategorizer) cat).getGroupByExpression(factory, mappedColName);
        }
        return null;
    }

    @Override
    public String getAggregateFieldName(AdhocColumn measure) {
        // Uses the pre-aggregated column name when a group query applies and either the union is
        // on or the measure is not a distinct count. Otherwise the raw measure name is used.
        if (doGroupQuery() && (doUnionQuery || !isDistinctCount(measure))) {
            return measure.getAggregateColumnName(true);
        }
        return measure.getName();
    }

    @Override
    public String[] getAggregateFieldNames(AdhocColumn measure) {
        // Under a plain group query with no union, Average is carried as two columns. For example,
        // Price gives Price_Sum and Price_Count.
        if (doGroupQuery() && !doUnionQuery && measure.getFunctionOrDefault().equals("Average")) {
            return
                new String[] {
                    measure.getName() + "_Sum",
                    measure.getName() + "_Count"
                };
        }
        return
            new String[] {
                getAggregateFieldName(measure)
            };
    }

    @Override
    public boolean isDoGroupQuery() {
        // True only for a group query that is not also a union query.
        return doGroupQuery() && !doUnionQuery;
    }
    /**
     * @return the doUnionQuery
     */
    public boolean isDoUnionQuery() {
        return doUnionQuery;
    }

    public boolean isUnionQuerySupported(){
    	return isUnionQuerySupported;
    }

    public void setUnionQuerySupported(boolean state){
    	// Changing the flag forces the group test to run again, since it decides doUnionQuery.
    	if(state != isUnionQuerySupported){
    		doGroupQueryTested = false;
    	}
    	isUnionQuerySupported = state;
    }

    @Override
    public String getAggregateFunction(AdhocColumn measure) {
        // Under a group query the counts arrive per group, so combining them means summing. For
        // example, Count over groups of 3 and 4 rows gives 7.
        if (doGroupQuery()) {
            String func = measure.getFunctionOrDefault();
            if (func.equals("Count")) {
                func = "Sum";
            } else if (func.equals("CountAll")) {
                func = "Sum";
            }
            return func;
        }
        return measure.getFunctionOrDefault();
    }

    /**
     * Replaces each variable whose full name maps to a different column name with a variable of
     * that name, keeping its negation flag. Unmapped variables are returned unchanged.
     */
    public class DomainFieldMapper extends ExpressionTransformer {

        public DomainFieldMapper(GenericDataSet baseQueryDS) {
            super(baseQueryDS.getExpressionEvaluator());
        }
        @Override
        protected Expression getVariable(Variable var) {
            String resourceName = mapQueryColumn(var.getFullName());
            if (resourceName != null && !resourceName.equals(var.getFullName())) {
                Variable resourceVar = getExpressionEvaluator().getVariable(resourceName);
                resourceVar.setNot(var.isNot());
                return resourceVar;
            } else {
                return var;
            }
        }

    }

    public String generateFieldName(Expression expr) {
        return (new ExpressionFieldNameGenerator()).getGeneratedName(expr);
    }

    /**
     * Parses the named metadata field's expression with the field evaluator. It returns null when
     * the field is unknown or has no expression, and unparseable text raises a RuntimeException
     * that quotes the text.
     */
    public Expression resolveMetadataCalculatedField(String name) {
        AdhocField field = (AdhocField) getAdhocData().findField(name);
        if (field != null && field.getExpression() != null) {
            try {
                return ((ExpressionEvaluator) getAdhocData().getFieldExpressionEvaluator()).parseExpression(field.getExpression());
            } catch (DomELParsingException e) {
                throw new RuntimeException("couldn't parse field expression '" + field.getExpression() + "'");
            }
        }
        return null;
    }

    public Expression resolveCalculatedField(Variable var, ExpressionEvaluator eval) {
        return resolveMetadataCalculatedField(var.getName());
    }

    public Expression expandMetadataCalculatedFields(Expression expr) {
        // Replaces variables that name calculated metadata fields with their parsed expressions,
        // looked up by full name.
        return (new CalculatedFieldTransformer(
            getAdhocData().getFieldExpressionEvaluator(),
            new CalculatedFieldTransformer.ExpressionLookup() {
                public Expression lookupExpression(Variable var) {
                    return resolveMetadataCalculatedField(var.getFullName());
                }
            }
        )).get(expr);
    }

    public Expression expandExpression(Expression topLevelExpression) {
        // Performs the same expansion, but each lookup goes through resolveCalculatedField, which
        // subclasses may override.
        return (new CalculatedFieldTransformer(
            getAdhocData().getFieldExpressionEvaluator(),
            new CalculatedFieldTransformer.ExpressionLookup() {

                public Expression lookupExpression(Variable var) {
                    return resolveCalculatedField(var, getAdhocData().getFieldExpressionEvaluator());
                }
            }
        )).get(topLevelExpression);
    }

    protected HybridAggregateTransformer getAggregateTransformer(GenericDataSet baseQueryDS, AggregateInfo aggInfo) {
        // A union query gets the full-pushdown transformer and a group query gets a pushed-down
        // column calculation; everything else gets an in-memory column calculation.
        if (isDoUnionQuery()) {
            return new FullPushdownExpressionTransformer(this, baseQueryDS, aggInfo);
        } else if (isDoGroupQuery()) {
            return new ColumnCalculation(this, baseQueryDS, aggInfo, true);
        } else {
            return new ColumnCalculation(this, baseQueryDS, aggInfo, false);
        }
    }

    /**
     * Add a subquery column that needs to be computed from the base query for the sake
     * of grouping.
     *
     * @param queryDS
     * @param group
     * @param orientation
     */
    protected void addGroupCalculation(AbstractSemanticLayerDataSet queryDS, AdhocGroup group, GroupDefinition.GroupOrientation orientation) {
        // The Measures pseudo-group needs no calculation.
        if (group.getName().equalsIgnoreCase("Measures")) {
            return;
        }
        // The lookup column is reset and the group forced ascending before a calculation is
        // chosen.
        group.setLookupColumnName(null);
        group.setAscending(true);

        GroupCalculation calc = null;
        ExpressionEvaluator eval = queryDS.getExpressionEvaluator();
        if (isDoUnionQuery()) {
            String groupExpression = null;
            if (getState().getMode().equals("crosstab") && isDateTimeBucketCategorizer(group)) {
                // date/time categories need a new grouping column that computes the aggregate
                // of the underlying field
                SemanticLayerField aggField = createAggregateFieldForDateGrouping(queryDS, group, "Lowest");
                // When the column already exists it is not added again, and the lookup column
                // stays unset.
                if (queryDS.getColumnInfo(aggField.getName()) == null) {
                    queryDS.addColumnInfo(aggField);
                    addQueryField(aggField.getName(), aggField.getType());
                    group.setLookupColumnName(aggField.getName());
                }
                // This branch adds the group directly to the data set and leaves calc null, so no
                // hybrid calculation is registered.
                groupExpression = getGroupExpression(queryDS, group, aggField.getType());
                queryDS.addGroup(aggField.getName(), group.isAscending(), orientation, groupExpression, group.getMaxMembers());
            } else {
                calc = new FullPushdownGroupCalculation(
                    this,
                    eval,
                    queryDS,
                    group.getName(),
                    group.getFieldName(),
                    group.isAscending(),
                    orientation,
                    groupExpression,
                    group.getMaxMembers()
                );
            }
        } else if (isDoGroupQuery()) {
            calc= new GroupCalculation(
                this,
                eval,
                queryDS,
                group.getName(),
                group.getFieldName(),
                group.isAscending(),
                group.getMaxMembers()
            );
        } else {
            // Groups that are not pushed down are sort-based by default, and fully in memory when
            // the entire data set is loaded.
            if (!isLoadEntireDatasetToMemory()) {
                calc = new SortCalculation(
                    this,
                    eval,
                    queryDS,
                    group.getName(),
                    group.getFieldName(),
                    group.isAscending(),
                    group.getMaxMembers()
                );
            } else {
                calc = new FullMemoryGroupCalculation(
                    this,
                    eval,
                    queryDS,
                    group.getName(),
                    group.getFieldName(),
                    group.isAscending(),
                    group.getMaxMembers()
                );
            }
        }
        if (calc != null) {
            addHybridCalculation(calc);
        }
    }

    protected void addSortCalculation(AbstractSemanticLayerDataSet queryDS, AdhocTableSortField sortField) {
        if (isDoUnionQuery() || isDoGroupQuery()) {
            // Nothing to do because sort and group queries are added by addGroupCalculation().
            return;
        }
        // The sort field name serves as both the column name and the field name.
        SortCalculation calc = new SortCalculation(
            this,
            queryDS.getExpressionEvaluator(),
            queryDS,
            sortField.getFieldName(),
            sortField.getFieldName(),
            sortField.isAscending());
        addHybridCalculation(calc);
    }

    // returns the max count of rows that can be prefetched
    @Override
    protected int getMaxQueryRows() {
        // With prefetchSize 1000: a soft limit of 2500 and a governor of 10000 gives 3000. A soft
        // limit of 2500 and a governor of 2000 gives 2001. A soft limit of 3000 and a governor of
        // 10000 stays 3000.
        int softLimit;
        if (isSortInMemoryRequired() || isFilterInMemoryRequired()) {
            softLimit = getDataSetSize();
        }
        else {
            softLimit = getMaxReturnedRows();
        }
        int queryGovernorMaxRows = getSlConfig().getMaxResultSetRows();
        if (queryGovernorMaxRows < softLimit) {
            // Return 1 + governor limit so that the query governor limit is reached and reported
            // instead of the result being silently truncated.
            softLimit = queryGovernorMaxRows + 1;
        } else {
            // round up to a multiple of prefetchSize
            int overFetch = softLimit % prefetchSize;
            if (overFetch > 0) {
                softLimit += prefetchSize - overFetch;
            }
        }
        return softLimit;
    }

    /**
     * @return the prefetchSize
     */
    public int getPrefetchSize() {
        return prefetchSize;
    }

    /**
     * @param prefetchSize the prefetchSize to set
     */
    public void setPrefetchSize(int prefetchSize) {
        this.prefetchSize = prefetchSize;
    }

    /**
     * @return the applyQueryFilterInMemory
     */
    public boolean isApplyQueryFilterInMemory() {
        return applyQueryFilterInMemory;
    }

    /**
     * @param applyQueryFilterInMemory the applyQueryFilterInMemory to set
     */
    public void setApplyQueryFilterInMemory(boolean applyQueryFilterInMemory) {
        this.applyQueryFilterInMemory = applyQueryFilterInMemory;
    }

    /**
     * @return the applyDynamicFilterInMemory
     */
    public boolean isApplyDynamicFilterInMemory() {
        return applyDynamicFilterInMemory;
    }

    /**
     * @param applyDynamicFilterInMemory the applyDynamicFilterInMemory to set
     */
    public void setApplyDynamicFilterInMemory(boolean applyDynamicFilterInMemory) {
        this.applyDynamicFilterInMemory = applyDynamicFilterInMemory;
    }

    /**
     * Wrap sourceDS in a MemoryDataSet, or return it as is if it already is one.
     *
     * @param sourceDS
     * @return
     */
    protected MemoryDataSet createMemoryDataSetFromSource(AbstractSemanticLayerDataSet sourceDS) {
        if (sourceDS instanceof MemoryDataSet) {
            return (MemoryDataSet) sourceDS;
        }

        // Copies each source column's name, type and result-set flag. Only result-set columns
        // become query fields.
        MemoryDataSet memDS = (MemoryDataSet) getSchema().createDataSet("memory");
        for (ColumnInfo ci: sourceDS.getColumnInfoList()) {
            SemanticLayerField field = new SemanticLayerField();
            field.setId(ci.getName());
            field.setType(ci.getType());
            field.setInResultSet(ci.isInResultSet());
            memDS.addColumnInfo(field);
            if (ci.isInResultSet()) {
                addQueryField(ci.getName(), ci.getType());
            }
        }

        // The source filter is rewritten to short-circuit empty IN lists before the memory data
        // set takes it as its source.
        doAllFilterTransform(getSchema().getEvaluator(), sourceDS);



        memDS.setSource(sourceDS);
        // Escaped variable characters are copied so that variable names are handled the same way
        // in both evaluators.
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
        this.loadEntireDatasetToMemory = loadAllFieldsInMemory;
    }

    public boolean isLoadEntireDatasetToMemory() {
        // True when set here or when the data strategy control asks to load all data.
        return loadEntireDatasetToMemory || getDataStrategyControl().isLoadAllData();
    }

    public boolean isIgnoreResources() {
        return ignoreResources;
    }

    public void setIgnoreResources(boolean ignoreResources) {
        this.ignoreResources = ignoreResources;
    }

    @Override
    public List<SubFilterInputControlGenerator.SubFilterMapper> initSubFilterMappers() throws Exception {
        List<SubFilterInputControlGenerator.SubFilterMapper> mappers = new ArrayList<SubFilterInputControlGenerator.SubFilterMapper>();
        Map<String, SubFilterInputControlGenerator.SubFilterMapper> mapperMap = new HashMap<String, SubFilterInputControlGenerator.SubFilterMapper>();
        ExpressionEvaluator eval = getExpressionEvaluator();
        initSubFilterList();
        clearNewParameters();
        SubFilterInputControlGenerator gen = new SubFilterInputControlGenerator();
        for (SubFilter sf : getState().getSubFilterList()) {
            if (!sf.isEditable()) {
                sf.setParameterizedExpressionString(sf.getExpressionString());
                continue;
            }
            SubFilterInputControlGenerator.SubFilterMapper cascadeFromMapper = null;
            SubFilterInputControlGenerator.SubFilterMapper mapper = gen.getMapper(sf, eval, this, cascadeFromMapper);
            if (mapper != null) {
                mappers.add(mapper);
                mapperMap.put(sf.getId(), mapper);
                sf.setParameterizedExpressionString(mapper.getParameterizedFilter().toString());
            }
        }

        return mappers;
    }

    /**
     * Strips any dotted prefix, then appends the first free numeric suffix. For example, a.b.City
     * requested twice gives City_1 then City_2, each formatted by the semantic data service.
     */
    public String getNewParameterName(String baseName) {
        // keep only the last segment of a dotted field name
        int lastDot = baseName.lastIndexOf('.');
        if (lastDot > 0) {
            baseName = baseName.substring(lastDot+1);
        }
        int suffix = 1;
        String newParamName = baseName+"_"+suffix;
        while (newParams.contains(newParamName)) {
            newParamName = baseName+"_"+(++suffix);
        }
        newParams.add(newParamName);
        return SemanticDataService.formatParameterName(newParamName);
    }

    public void clearNewParameters() {
        newParams = new HashSet<String>();
    }

    public AggregateConfig getAggregateConfig(String aggName) {
        // When two configs share a name, the later one in the list replaces the earlier one in the
        // index.
        if (aggregateConfigMap == null) {
            aggregateConfigMap = new HashMap<String, AggregateConfig>();
            if (aggregateConfigs != null) {
                for (AggregateConfig aggregateConfig : aggregateConfigs) {
                    aggregateConfigMap.put(aggregateConfig.getName(), aggregateConfig);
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

    public boolean isIgnoreTimeInTimestampFilter() {
        // The configuration must have been set first.
        return configuration.isIgnoreTimeInTimestampFilter();
    }

    public void setConfiguration(ConfigurationObject configuration) {
        this.configuration = configuration;
    }

    protected List<HybridCalculation> getHybridCalculations() {
        return hybridCalculations;
    }

    protected void addHybridCalculation(HybridCalculation calc) {
        // The calculation is initialized before it joins the list that createQuery applies.
        calc.init();
        hybridCalculations.add(calc);
    }





    @Override
    public List<Object> getSummaries(String fieldName, Expression filterExpression,
            AggregateCreator.Function... functions) throws Exception {
        AdhocUnifiedState newState = getAdhocEngine().createUnifiedState();
        AdhocMetadata adhocMetadata = getAdhocData();
        if (adhocMetadata instanceof AdhocTopicMetadata) {
            // clone so the field can be turned into a measure without touching the original metadata
            adhocMetadata = ((AdhocTopicMetadata) adhocMetadata).clone();
            newState.setFieldManager(adhocMetadata);
            Field field = getAdhocData().findField(fieldName);
            // The field's kind is checked on the original metadata, so only non-measure fields are
            // converted in the clone.
            if (field != null && !field.getKind().equals(Field.Kind.MEASURE)) {
                ((AdhocTopicMetadata) adhocMetadata).changeFieldAttributeOrMeasure(fieldName, true, false);
            }
            newState.setShowTableDetails(false);
            for (AggregateCreator.Function function: functions) {
                AdhocColumn c = newState.insertSingleMeasure(-1, fieldName);
                c.setFunction(function.toString());
            }
            List<SubFilter> filterList = new ArrayList<SubFilter>();
            if (filterExpression != null) {
                filterList.add(new SubFilter(SubFilter.Source.TOP_LEVEL, null, ObjectType.ANY.toString(), filterExpression));
            }
            newState.setSubFilterList(filterList);
            AdhocDataStrategy strategy = createStrategy(adhocMetadata, newState);
            WorkingDataSet wds = null;
            if (strategy instanceof CommonDomainDataStrategy) {
                CommonDomainDataStrategy countStrategy = (CommonDomainDataStrategy) strategy;
                wds = countStrategy.getWorkingDataSet();
                countStrategy.applyTopGroup(wds);
            } else if (strategy instanceof BaseWrappingDataStrategy) {
                BaseWrappingDataStrategy countStrategy = (BaseWrappingDataStrategy) strategy;
                wds = countStrategy.getWorkingDataSet();
                countStrategy.applyTopGroup(wds);
            } else {
                //invoke base class with potentially less benefit
                return super.getSummaries(fieldName, filterExpression, functions);
            }
            DataSetIterator dsi = wds.getGroupIterator();
            try {
                // Only the first row, the all-rows group, is read; its columns are named by each
                // measure's aggregate column name.
                dsi.next();
                List<Object> values = new ArrayList<Object>();
                for (AdhocColumn c : newState.getMeasures()) {
                    values.add(dsi.getObject(c.getAggregateColumnName(true)));
                }
                return values;
            } finally {
                dsi.close();
            }
        } else {
            throw new IllegalStateException("not AdhocTopicMetadata");
        }
    }

	/**
	 * Warns when a field's expression is a generic function whose declared Java type differs from
	 * the field's type. A missing function type is compared as the text NULL, so any typed field
	 * then warns. Fields with no expression are skipped.
	 */
	protected void operatorTypeSanity(SemanticLayerField f){
		if (f == null||f.getFieldExpression()==null) return;//ignore old empty test case
		Expression e = f.getFieldExpression();
		if(e instanceof GenericFunction){
			GenericFunction fn = (GenericFunction) e;
			OperatorDefinition od=fn.getDefinition();
			String odft = od.getJavaType()==null?"NULL":od.getJavaType();
			String strFieldType = f.getType();
			if(odft!=null && strFieldType!=null && !odft.equals(strFieldType)){
				log.warn(
						"\n\nWARNING: Field vs Operator Type Sanity\n"
						+ "The type='"+strFieldType+"' of the field '"+f.getId()+"'"
						+ "  does not match the JavaType='"+odft
						+ "' of it's dataSetExpression='"+e+"'.\n"
						+ "This may result in the unexpected return of empty results.\n"
						+ "This may be remedied by defining a function in applicationContext-el.xml "
						+ "with the expected input arg and return types specified.\n"
						+ "You might get some help by reading http://community.example/wiki/setting-behavior-custom-domain-functions\n\n"
						);
			}
		}
	}

}
