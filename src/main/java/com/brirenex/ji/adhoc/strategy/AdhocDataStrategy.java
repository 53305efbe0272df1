/*
 * Defines the contract of an Ad Hoc data strategy. It holds the metadata and compiles a Query into
 * a CompiledQuery. It answers questions about fields, such as their values, summaries, default
 * filters, aggregation types and value queries. It also carries string properties and flags such
 * as wrapping and max-row handling, and changes expand or collapse state on query axes.
 * QueryStatus names the outcomes of query validation, and SourceType tells tabular sources from
 * OLAP ones.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.service.AdhocEngineService;

import java.util.List;
import java.util.Map;

public interface AdhocDataStrategy
{
	final public String MAX_VALUES_FOR_DEFAULT_FILTER = "maxValuesForDefaultFilter";
	public static final String PARAMETER_ADHOC_TABLE_FLATTENED_DATA_SET = "_AdHocTableFlattenedDS";


	public AdhocMetadata getAdhocData();
	public void setAdhocData(AdhocMetadata adhocData);

	/**
	 * The overloads differ in what they pass on: report parameters, the wrap flag and compileNow,
	 * matching the arguments AbstractCompiledQuery's constructors take; that class copies report
	 * parameters and compiles in its constructor only when compileNow is true.
	 */
	public CompiledQuery compile(Query query) throws Exception;
	public CompiledQuery compile(Query query, Map<String,Object> reportParameters) throws Exception;
	public CompiledQuery compile(Query query, Map<String,Object> reportParameters, boolean wrap) throws Exception;
	public CompiledQuery compile(Query query, boolean wrap, boolean compileNow) throws Exception;

	public SourceType getSourceType();
	public boolean isValid();
	public boolean hitMaxRows();
	public String getQueryLanguage();
	public void setName(String name);
	public boolean wasInterrupted();

	public ExpressionEvaluator getExpressionEvaluator() throws Exception;

	/**
	 * Value lookup by resolved name alone, or with a row limit and a filter expression, optionally
	 * with report parameters.
	 */
	public List<Object> getFieldValues(String resolvedName) throws Exception;
	public List<Object> getFieldValues(String fieldName, int limit, Expression filter) throws Exception;
	public List<Object> getFieldValues(String fieldFullName, int maxRows, Expression filterExpression, Map<String,Object> reportParameters) throws Exception;

	public Expression getDefaultFilter(String fieldName, AdhocMetadata md, Map<String, Object> reportParameters) throws Exception;
	public Expression getDefaultFilter(String fieldName, String catName, AdhocMetadata md) throws Exception;

	public void setApplyMaxRowsToAggregates(boolean applyMaxRowsToAggregates);
	public boolean isApplyMaxRowsToAggregates();
	public boolean isDisplayNullAsZeroForAggregateValue() ;

	public void setProperties(Map<String,String> props);
	public Map<String,String> getProperties();
	public String getProperty(String name);
	public Integer getIntegerProperty(String name);

	public void setSnapshotEnabled(boolean snapshotEnabled);
	/**
	 * untoggleNodesOnLevel and handleExpandCollapseLevel address a whole level, the latter with an
	 * explicit expand flag, while handleExpandCollapseNode addresses one node by a selector
	 * string.
	 */
	public void untoggleNodesOnLevel(AdhocQueryAxis axis, AdhocQueryLevel level) throws Exception;
	public void handleExpandCollapseNode(AdhocQueryAxis axis, String nodeSelector) throws Exception;
	public void handleExpandCollapseLevel(AdhocQueryAxis axis, AdhocQueryLevel level, boolean expand) throws Exception;

	public AdhocEngineService getAdhocEngine();
	public CategorizationFormatFactory getFormatterFactory();
	public AdhocColumn getColumnForField(String resolved);

	public String getFieldAggregationType(AdhocField sis, String fn) throws Exception;
	public String getName();
	public boolean isAggregateFirstFieldCalculation(String value, String tableName) throws Exception;
	public boolean isDrillThroughEnabled() throws Exception;
	public Query getValueQuery(String fieldName) throws Exception;

	public Query getValueQuery(String fieldName, Map<String, Object> reportParam) throws Exception;
	public boolean isOLAP();

	public int getMaxFilterValues();

	/**
	 * Each overload takes one or more aggregate functions as varargs; the variants add a filter
	 * expression, report parameters or both.
	 */
	public List<Object> getSummaries(String fieldName, Map<String, Object> reportParams, AggregateCreator.Function ... functions) throws Exception;
	public List<Object> getSummaries(String fieldName, Expression filterExpr, Map<String, Object> reportParams, AggregateCreator.Function ... functions) throws Exception;

	public List<Object> getSummaries(String fieldName, AggregateCreator.Function ... functions) throws Exception;
	public List<Object> getSummaries(String fieldName, Expression filterExpr, AggregateCreator.Function ... functions) throws Exception;

	public Query getValueQuery(String fieldName, int limit, Expression filter) throws Exception;
	public DataStrategyControl getDataStrategyControl();

	public String getValueQueryText(Query q) throws Exception;

	public boolean init();
	public void setWrap(boolean wrap);
	public boolean canPushDownFilter(SubFilter.Source source);
	public boolean isWrap();

	public QueryStatus isValidQuery(Query query) throws Exception;

	public List<Expression> getMemberExpressionList(String resolvedName, int maxResults,
			Expression filterExpression) throws Exception;

	public Map<String, List<SubFilter>> getFiltersByDimension(AdhocState state) throws Exception;

	/**
	 * Takes the state and a parameter map, whereas AbstractCompiledQuery's initSubFilterList sets
	 * the state's list only if it was not initialised yet.
	 */
	public void initSubFilterList(AdhocUnifiedState state, Map parameters) throws Exception;

	public List<SubFilter> getSubFilterList(AdhocUnifiedState state, boolean sort) throws Exception;

	/**
	 * Returned by isValidQuery both here and on AbstractCompiledQuery, where a compiled query
	 * starts at OK.
	 */
	enum QueryStatus {
		OK,
		MISSING_MEASURE_DIMENSION,
		MISSING_COLUMN_AXIS,
		EMPTY_DIMENSION,
		EMPTY,
		EMPTY_RESULT_AXIS, // for crosstab query top level entities (e.g. ROWS and COLUMNS) must be present
		MALFORMED_EXECUTION_QUERY;
	}


	public enum SourceType {
		TABULAR, OLAP;
		/**
		 * A string key held on the enum itself, so callers reach it as SourceType.PROPERTY_NAME.
		 */
		public static String PROPERTY_NAME = "sourceType";
	} ;
}
