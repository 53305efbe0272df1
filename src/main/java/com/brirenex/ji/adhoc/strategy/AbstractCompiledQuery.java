/*
 * Keeps the state shared by compiled Ad Hoc queries: the execution query, its data strategy,
 * private copies of the report and query parameters, and flags for wrapping, runtime use,
 * compilation and max-row checks. Compiling means passing this object to the strategy's
 * initParameters, either in the constructor when compileNow is true or later through compile().
 * checkCompiled guards code that needs that step done, and checkMaxRows must run before hitMaxRows
 * can answer.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRValueParameter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractCompiledQuery implements CompiledQuery {

	private static Logger log = LogManager.getLogger(AbstractCompiledQuery.class);

	protected Query executionQuery;
	protected AdhocDataStrategy strategy;
	protected Map<String,Object> queryParameters;
	protected Map<String, Object> reportParameters;
	protected boolean wrap;
	/**
	 * Starts as OK; isValidQuery returns this field as it is.
	 */
	protected AdhocDataStrategy.QueryStatus queryStatus = AdhocDataStrategy.QueryStatus.OK;
	protected boolean runtime = false;

	/**
	 * checkedMaxRows records that checkMaxRows ran, so hitMaxRows can tell an unchecked query from
	 * one under the limit.
	 */
	protected boolean checkedMaxRows = false;
	protected boolean hitMaxRows = false;


	protected boolean initializing = false;
	protected boolean compiled = false;

	AbstractCompiledQuery(Query executionQuery, AdhocDataStrategy strategy, Map<String, Object> reportParameters, boolean wrap) {
		this(executionQuery, strategy, reportParameters, wrap, true);
	}

	AbstractCompiledQuery(Query executionQuery, AdhocDataStrategy strategy, Map<String,Object> reportParameters, boolean wrap, boolean compileNow) {
		this.executionQuery = executionQuery;
		this.strategy = strategy;
		this.wrap = wrap;
		// Copy the parameter maps
		this.reportParameters = reportParameters != null ? new HashMap<String,Object>(reportParameters) : new HashMap<String,Object>();
		// A query with no parameter map gets an empty one, so putQueryParameter works without a
		// null check.
		queryParameters = executionQuery.getParameters() != null ? new HashMap<String, Object>(executionQuery.getParameters()) : new HashMap<String, Object>() ;


		// Unwrap JRValueParameter values
		for ( Map.Entry<String,Object> entry : this.reportParameters.entrySet() ){

			Object val = entry.getValue();
			// Replacing the value under its existing key adds no entry, and the map is this
			// object's own copy, so the caller's map keeps its wrappers.
			if ( val instanceof JRValueParameter ){
				val = ((JRValueParameter) val).getValue();
				this.reportParameters.put(entry.getKey(), val );
			}
		}

		// When compileNow is false, compiled stays false until compile() is called, and
		// checkCompiled throws until then.
		if(compileNow){
			init();
			compiled = true;
		}

		if ( log.isDebugEnabled() ){
			log.debug(executionQuery);
		}

	}

	/**
	 * The strategy must be a BaseDataStrategy, or the cast throws ClassCastException.
	 */
	private void init(){
		((BaseDataStrategy)strategy).initParameters(this);
	}


	@Override
	public void compile() throws Exception {
		init();
		compiled = true;
	}

	@Override
	public void beginInitialize() {
		initializing = true;
	}


	public Query getExecutionQuery() {
		return executionQuery;
	}

	public Map<String, Object> getReportParameters() {
		// A read-only view: callers see later puts but cannot change the map through it.
		return Collections.unmodifiableMap(reportParameters);
	}

	public void putReportParameter(String param, Object value){
		reportParameters.put(param, value);
	}

	@Override
	public void putReportParameters(Map<String, Object> params) {
		reportParameters.putAll(params);
	}

	public boolean doWrap() {
		return wrap;
	}

	public void setWrap(boolean wrap)
	{
		this.wrap = wrap;
	}

	public AdhocDataStrategy.QueryStatus isValidQuery() throws Exception {
		return queryStatus;
	}

	public DataSet getUnrolledDataset() throws Exception{
		return ((BaseDataStrategy)strategy).getUnrolledDataset(this);

	}

	@Override
	public boolean isRuntime() {
		return runtime;
	}

	protected void setRuntime(boolean runtime) {
		this.runtime = runtime;
	}

	@Override
	public void initSubFilterList(AdhocUnifiedState state)
	{
		// Sets the list only once per state; resetSubFilters replaces it every time.
		if (!state.getInitedSubFilterList())
			state.setSubFilterList(getInitialSubFilterList());
	}

	/**
	 * Each call returns a new empty list; subclasses may override it to seed initial sub-filters.
	 */
	protected List<SubFilter> getInitialSubFilterList()
	{
		return new ArrayList<SubFilter>();
	}

	@Override
	public void resetSubFilters(AdhocUnifiedState state)
	{
		state.setSubFilterList(getInitialSubFilterList());
	}


	@Override
	public void mergeFilters(SubFilter newFilter, boolean isSlice)
			throws Exception
	{
		// Do nothing by default
	}

	@Override
	public AdhocDataStrategy getDataStrategy()
	{
		return strategy;
	}

	@Override
	public void endInitialize() {
		initializing = false;
	}

	protected boolean checkCompiled(){
		if(!compiled){
			throw new IllegalArgumentException("Query not compiled yet");
		}
		return true;
	}

	/**
	 * Check maxrows value. Records whether the full row count of the data set exceeds maxRows.
	 */
	public void checkMaxRows(WorkingDataSet wds, int maxRows)
	{
		checkedMaxRows = true;
		// Strictly greater: with maxRows 1000, a full row count of 1000 gives false and 1001 gives
		// true.
		hitMaxRows = wds.getFullRowCount() > maxRows;
	}

	public boolean hitMaxRows()
	{
		if (checkedMaxRows)
			return hitMaxRows;
		else
			throw new IllegalArgumentException("called hitMaxRows() before we ran the query");
	}

	public Map<String, Object> getQueryParameters()
	{
		return Collections.unmodifiableMap(queryParameters);
	}

	/**
	 * Stores the given map itself rather than a copy, so later puts write into the caller's map.
	 */
	void setQueryParameters(Map<String, Object> queryParameters) {
		 this.queryParameters = queryParameters;
	}

	public void putQueryParameter(String param, Object value) {
		queryParameters.put(param, value);
	}

	@Override
	public void putQueryParameters(Map<String, Object> params) {
		queryParameters.putAll(params);
	}

	/**
	 * Query parameters are added last, so they win on a shared key: report {a=1} and query {a=2}
	 * give {a=2}.
	 */
	Map<String, Object> getAllReportParameters(){
		Map<String, Object> all = new HashMap<String, Object>();
		all.putAll(reportParameters);
		all.putAll(queryParameters);
		return all;
	}
}
