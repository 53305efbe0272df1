/*
 * Base for tabular ad hoc data strategies. It holds the injected services, metadata and
 * configuration. It fills a data-source parameter map once (initDataSourceService, reached through
 * init) and copies it into each compiled query (initParameters). On top of those it builds
 * unrolled dimension datasets and field lists, derives simple summaries from field values, and
 * keeps the toggled-node paths that drive expand and collapse on a query axis. Concrete subclasses
 * supply the row limit and the aggregate function and field-name hooks, and checkMaxRows must run
 * before hitMaxRows is asked.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.QueryInterceptor;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.MeasureDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory;
import com.brirenex.commons.query.FlatQuery;
import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.commons.semantic.staging.DataStrategyControlImpl;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.config.AdhocConfiguration;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.query.AbstractQuery;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.query.QueryValidatorFactory;
import com.brirenex.ji.adhoc.service.AdhocEngineService;
import com.brirenex.ji.adhoc.strategy.calc.DomainFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRValueParameter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseDataStrategy implements AdhocDataStrategy, InternalDataStrategy {

	/**
	 * Defaults to tabular. isOLAP compares against this value, so a subclass that returns OLAP
	 * here also makes reCalculateTimeBalance return at once.
	 */
	public SourceType getSourceType(){
		return SourceType.TABULAR;
	}


	private static Logger log = LogManager.getLogger(BaseDataStrategy.class);


	// This list holds the parameters meant for dataSourceService
	private Map<String, Object> dataSourceParameters = new HashMap<String, Object>();
	protected boolean snapshotEnabled = false;
	protected AuditContext auditContext;


	/*
	 * Services
	 */
	private AdhocEngineService adhocEngine;
	private CategorizationFormatFactory formatterFactory;


	/*
	 * Data (must be set by caller)
	 */
	private AdhocMetadata adhocData;// may be different to topic schema, if this is an OLAP schema.
	private int maxRows = Integer.MAX_VALUE;
	/**
	 * Set only by checkMaxRows. Until then hitMaxRows throws instead of reporting a stale false.
	 */
	private boolean checkedMaxRows = false;
	private boolean hitMaxRows = false;
	
	/*
	 * Configuration
	 */
	private AdhocConfiguration adhocConfiguration;
	private String name;
	private int dataSetSize = Integer.MAX_VALUE;
	private boolean ICGenerationEnabled;// should InterestingCategoryCalculationRequests be performed, after the query executes.
	/**
	 * Defaults to true and is copied onto every working dataset in applyStateToWorkingDataSet,
	 * whether or not a query is given.
	 */
	private boolean applyMaxRowsToAggregates = true;

	private String escapedVariableChars;
	/**
	 * This may contain any data strategy specific, or sometimes even field specific properties.
	 */
	private Map<String, String> properties = new HashMap<String, String>();
	
	/*
	 * Transient runtime data
	 */
	private DataStrategyControl dataStrategyControl = new DataStrategyControlImpl();
	private boolean wrap = false;


	/**
	 * Sets current {@link AuditContext}.
	 */
	public void setAuditContext(AuditContext auditContext) {
		this.auditContext = auditContext;
	}

	public String getName(){return name;}
	public void setName(String name){this.name = name;}

	public AdhocMetadata getAdhocData() {return adhocData;}
	public void setAdhocData(AdhocMetadata adhocData) {this.adhocData = adhocData;}
	
	/**
	 * Plain cast, so it throws ClassCastException when the metadata held is not topic metadata.
	 */
	public AdhocTopicMetadata getAdhocTopicData() {
		return (AdhocTopicMetadata) adhocData;
	}

	/**
	 * Builds a fresh map rather than passing the caller's map on, unwrapping each JRValueParameter
	 * to its current value. A null map still reaches the query as an empty map. Keys are cast to
	 * String, so a non-String key throws ClassCastException.
	 */
	public void setReportParameters(Map reportParameters, CompiledQuery cq){
		Map<String, Object> toParameters = new HashMap<String, Object>();
		if(reportParameters != null){
			Iterator ki = reportParameters.keySet().iterator();
			while(ki.hasNext()){
				String key = (String)ki.next();
				Object value = reportParameters.get(key);
				if (value instanceof JRValueParameter)
					value = ((JRValueParameter) value).getValue();
				toParameters.put(key, value);
			}
		}
		cq.putReportParameters(toParameters);
	}

	public AdhocEngineService getAdhocEngine() {return adhocEngine;}
	public void setAdhocEngine(AdhocEngineService adhocEngine) {this.adhocEngine = adhocEngine;}
	
	public CategorizationFormatFactory getFormatterFactory() {return formatterFactory;}
	public void setFormatterFactory(CategorizationFormatFactory formatterFactory) {this.formatterFactory = formatterFactory;}

	/**
	 * Delegates to the engine, so the engine must be injected before any method that needs limits
	 * or timeouts is called.
	 */
	public ConfigurationObject getSlConfig() {return adhocEngine.getSlConfig();}

	protected ReportDataSourceService dataSourceService;
	protected boolean dataSourceServiceInitted;

	void initParameters(CompiledQuery cq) {

		// Add any passed in parameters to runtime report parameters
		cq.putReportParameters(getDataSourceParameters());

		// Add max rows etc
		int softLimit = getMaxQueryRows(cq);
		cq.putReportParameter("REPORT_MAX_COUNT", softLimit);
		cq.putReportParameter("maxQueryExecutionTimeSec", new Integer(getSlConfig().getMaxExecutionTimeSec()));

	}

	protected void initDataSourceService(){
		// Guarded so repeated init calls do not rebuild the map. The flag is set before the later
		// puts, so a call that fails part-way is not retried by the next call.
		if(dataSourceServiceInitted) return;

		//  Add passed in AdhocMetadata extra parameters
		if(getAdhocData() instanceof AdhocTopicMetadata) {
			AdhocTopicMetadata topicMetaData = (AdhocTopicMetadata) getAdhocData();
			// Topic metadata adds its semantic layer factory and schema. Other metadata skips
			// straight to the shared entries below.
			getDataSourceParameters().put("slFactory", topicMetaData.getSemanticLayerFactory());
			getDataSourceParameters().put("slSchema", topicMetaData.getSchema());
		}

		dataSourceServiceInitted = true;

		// HashMap.putAll replaces existing keys, so extra report parameters named slFactory or
		// slSchema override the entries just added.
		getDataSourceParameters().putAll(getAdhocData().getExtraReportParameters());

		// Timeout and data source URI are written last, so they win over any same-named extra
		// report parameter.
		getDataSourceParameters().put("maxQueryExecutionTimeSec", new Integer(getSlConfig().getMaxExecutionTimeSec()));
		getDataSourceParameters().put("datasourceURI", getAdhocData().getDataSourceURI());
	}

    protected void cleanUp(){
		// Closes the connection only when a service was set. The reference itself is kept.
		if(dataSourceService != null){
			dataSourceService.closeConnection();
		}
	}

	protected QueryInterceptor initQueryInterceptor(JRDataset jrDataset, Map params) {
		QueryInterceptor qiInstance = null;
		if (getAdhocEngine().getQueryInterceptor() != null) {
			// The engine's interceptor is cloned, so the per-query dataset and params set next
			// stay off the shared instance. Null is returned when the engine has none.
			qiInstance = (QueryInterceptor) getAdhocEngine().getQueryInterceptor().clone();
			qiInstance.setDataset(jrDataset);
			qiInstance.setParams(params);
		}
		return qiInstance;
	}

	public Map<String, AdhocDDSField> getDimensionDataSetMapping(CompiledQuery cq){
		// Keys are suffixed with the measure's position and kept in a LinkedHashMap in measure
		// order. Both casts require the execution query to be an AbstractQuery and a
		// MultiAxisQuery.
		Map<String, AdhocDDSField> mappings = new LinkedHashMap<String, AdhocDDSField>();
		try {
			int measureIndex = 0;
			for(AdhocField af : ((AbstractQuery)cq.getExecutionQuery()).getAllMeasures()){
				AdhocField qm = ((MultiAxisQuery)cq.getExecutionQuery()).findMeasure(af.getName());
				// The index grows per measure, so two measures named Sales map to Sales_m0 and
				// Sales_m1 and do not overwrite each other.
				String measureName = qm.getName() + "_m" + measureIndex++;
				AdhocDDSField mapping = new AdhocDDSField(AdhocDDSField.MappingType.MEASURE, measureName, af.getAggregateType());
				
				// The lookup uses the suffixed name. When no field matches, the display stays null
				// and the plain query measure name is recorded instead.
				AdhocField field = (AdhocField) getAdhocData().findField(measureName);
				
				String measureDisplay;
				if (field != null) {
					measureDisplay = field.getDisplay();
				} else {
					// no display name is known for this measure, so keep the measure field name instead
					measureDisplay = null;
					mapping.setMeasureFieldName(qm.getName());
				}

				mapping.setDisplay(measureDisplay);
				mapping.setExpression(af.getAggregateExpression());
				// An aggregate mask wins over the field's own mask.
				if(af.getAggregateMask() != null){
					mapping.setFormat(af.getAggregateMask());
				} else {
					mapping.setFormat(af.getMask());
				}
				mappings.put(measureName, mapping);
			}
			return mappings;
		} finally {

		}
	}

	// a key made of the number of non-measure visible levels on the row and column axes
	String getDiscriminatorKeyForNonAggregatedField(CompiledQuery cq) {
		// Example: row levels [Country, Measures, City] and column levels [Year] give "2|1". The
		// match ignores case, so "measures" is skipped as well.
		int rowLevel = 0;
		int colLevel = 0;
		for (QueryLevel level: ((MultiAxisQuery) cq.getExecutionQuery()).getRowAxis().getVisibleLevels()) {
			if (level.getName().equalsIgnoreCase("Measures")) {
				continue;
			}
			++rowLevel;
		}
		for (QueryLevel level: ((MultiAxisQuery) cq.getExecutionQuery()).getColumnAxis().getVisibleLevels()) {
			if (level.getName().equalsIgnoreCase("Measures")) {
				continue;
			}
			++colLevel;
		}
		return rowLevel + "|" + colLevel;
	}
	

	/**
	 * Applies the existing state to the given working dataset. A {@link Query query} instance may optionally
	 * be passed to take into account its max rows and detail level settings
	 */
	protected void applyStateToWorkingDataSet(WorkingDataSet wds, Query executionQuery) throws Exception{
		// With a null query only locale, the aggregate row-limit flag and null-as-zero are
		// applied. The dataset's max rows and detail-level setting are left as they were.
		wds.setLocale(getAdhocData().getLocale());
		if(executionQuery != null){
			wds.setMaxRows(executionQuery.getMaxReturnedRows());
		}
		wds.setApplyMaxRowsToAggregates(applyMaxRowsToAggregates);
		wds.setDisplayNullAsZeroForAggregateValue(isDisplayNullAsZeroForAggregateValue());
		if(executionQuery != null){
			wds.setIncludeDetailLevel(((AbstractQuery)executionQuery).showDetailRows());
		}
	}

	public boolean     isApplyMaxRowsToAggregates() {
		return applyMaxRowsToAggregates;
	}

	public void        setApplyMaxRowsToAggregates(boolean applyMaxRowsToAggregates) {
		this.applyMaxRowsToAggregates = applyMaxRowsToAggregates;
	}

	protected abstract int getMaxQueryRows(CompiledQuery cq);
	
	public List<Object> getFieldValues(String fullId) throws Exception {
		// No value cap and no filter.
		return getFieldValues(fullId, Integer.MAX_VALUE, null);
	}

	public int getDataSetSize() {
		return dataSetSize;
	}

	public void setDataSetSize(int dataSetSize) {
		this.dataSetSize = dataSetSize;
	}
	
	protected void checkMaxRows(WorkingDataSet wds) {
		checkedMaxRows = true;
		// Strictly greater than the configured limit. With a limit of 1000, 1000 rows gives false
		// and 1001 gives true.
		hitMaxRows = wds.getFullRowCount() > getSlConfig().getMaxResultSetRows();
	}
	
	public boolean hitMaxRows() {
		if (!checkedMaxRows) throw new IllegalArgumentException("called hitMaxRows() before we ran the query");
		return hitMaxRows;
	}
	
	public boolean     isDisplayNullAsZeroForAggregateValue() {
		// Reads through the injected configuration, so setAdhocConfiguration must be called first.
		return adhocConfiguration.isDisplayNullAsZeroForAggregateValue();
	}

	public void        setAdhocConfiguration(AdhocConfiguration adhocConfiguration) {
		this.adhocConfiguration = adhocConfiguration;
	}
	
	public String getAggregateExpression(AdhocColumn measure, CompiledQuery cq) {
		// Joins the two subclass hooks. Function "Sum" and field "amount" give "Sum(amount)".
		return getAggregateFunction(measure, cq) + "(" + getAggregateFieldName(measure, cq) + ")";
	}
	
	public abstract String getAggregateFunction(AdhocColumn measure, CompiledQuery cq); 
	public abstract String getAggregateFieldName(AdhocColumn measure, CompiledQuery cq);
	abstract String[] getAggregateFieldNames(AdhocColumn measure, CompiledQuery cq);
	
	public boolean wasInterrupted() {
		return false;
	}
	
	public int getMaxFilterValues() {
		return 0;
	}
	
	public Expression getDefaultFilter(String field, AdhocMetadata metadata, Map<String, Object> queryParams) throws Exception {
		// Both overloads hand this strategy to the injected filter constructor, which must be set
		// beforehand.
		return getDefaultFilterConstructor().getDefaultFilterExpression(field, metadata, this, queryParams);
	}
	
	public Expression getDefaultFilter(String dimension, String fieldMemberUName, AdhocMetadata metadata) throws Exception {
		return getDefaultFilterConstructor().getDefaultFilterExpression(dimension, fieldMemberUName, metadata, this);
	}
	
	/**
	 * Returns null here, so callers must handle a null list.
	 */
	public List<Expression> getMemberExpressionList(String dimension, int maxNumber, Expression filterExpression) throws Exception {
		// may be implemented in engine level strategies
		return null;
	}

	public boolean isAggregateFirstCalculation(AdhocColumn measure, CompiledQuery cq) throws Exception {
		// The base isAggregateFirstFieldCalculation returns false, so this is false unless a
		// subclass overrides that method.
		String fieldName = getAggregateFieldName(measure, cq);
		String aggregateFunction = getAggregateFunction(measure, cq);

		return isAggregateFirstFieldCalculation(fieldName, aggregateFunction);
	}
	
	public boolean isAggregateFirstFieldCalculation(String fieldName, String aggFunction) throws Exception {
		return false;
	}


	public AdhocField getAggregatedField(CompiledQuery cq, AdhocColumn measure) throws Exception {
		// Null when no compiled-query field carries the aggregate field name.
		String fieldName = getAggregateFieldName(measure, cq);
		return getFieldForName(cq, fieldName);
	}

	public List<AdhocField> getAggregatedFields(CompiledQuery cq, AdhocColumn measure) throws Exception {
		// The result lines up with the name array and holds a null for each name that has no
		// matching field.
		String[] fieldNames = getAggregateFieldNames(measure, cq);
		List<AdhocField> fields = new ArrayList<AdhocField>();
		for (String fieldName: fieldNames) {
			fields.add(getFieldForName(cq, fieldName));
		}
		return fields;
	}

	AdhocField getFieldForName(CompiledQuery cq, String fieldName) throws Exception {
		// Linear scan with an exact, case-sensitive match. The first field with that name wins,
		// and a null fieldName throws NullPointerException.
		List<AdhocField> fields = cq.getFieldList();
		for (AdhocField field: fields) {
			if (fieldName.equals(field.getName())) {
				return field;
			}
		}
		return null;

	}

	public AdhocColumn getColumnForField(String fieldName) {
		// Always throws, so any caller fails at runtime.
		throw new RuntimeException("getColumnForField() should no longer be called.");
	}
	
	public boolean isICGenerationEnabled() {
		return ICGenerationEnabled;
	}

	public void setICGenerationEnabled(boolean iCGenerationEnabled) {
		ICGenerationEnabled = iCGenerationEnabled;
	}

	public String getFieldAggregationType(AdhocField field, String aggregation) throws Exception {
		// Wraps the field in a temporary column so the column's function-type logic can resolve
		// the aggregation.
		AdhocColumn column = new AdhocColumn(field);
		column.setFunction(aggregation);
		return column.getFunctionType(false);
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
	public Map<String, String> getProperties() {
		return properties;
	}
	public String getProperty(String name) {
		// Tolerates a null map, which setProperties allows.
		return properties == null ? null : properties.get(name);
	}
	public Integer getIntegerProperty(String name) {
		String prop = getProperty(name);
		if (prop == null) return null;
		// Null when the property is missing. A non-numeric value such as "ten" throws
		// NumberFormatException.
		return Integer.parseInt(prop);
	}
	
	public boolean isSnapshotEnabled() {
		return snapshotEnabled;
	}
	public void setSnapshotEnabled(boolean snapshotEnabled) {
		this.snapshotEnabled = snapshotEnabled;
	}
	
	/**
	 * Removes all toggled nodes whose path lies on the given level of the axis.
	 */
	public void untoggleNodesOnLevel(AdhocQueryAxis queryAxis, AdhocQueryLevel level) throws Exception {
		// A path's level is its element count minus one, so a one-element path sits on level 0.
		// Matches are gathered first and removed afterwards, so the toggled set is never changed
		// while it is being iterated.
		List<? extends QueryLevel> visibleLevels = queryAxis.getVisibleLevels();
		int levelIndex = visibleLevels.indexOf(level);
		Set<String> pathsToDelete = new HashSet<String>();
		for (String path: queryAxis.getToggledNodes()) {
			int pathLevel = TreePath.getPathLength(path) - 1;
			if (pathLevel == levelIndex) {
				pathsToDelete.add(path);
				log.debug("deleting path '"+path+"': level being collapsed");
			}
		}
		queryAxis.getToggledNodes().removeAll(pathsToDelete);
	}

	
	/**
	 * Removes the node path from the toggled nodes.
	 * 
	 * @param queryAxis
	 * @param nodePath
	 * @throws Exception
	 */
	public void collapseChildren(AdhocQueryAxis queryAxis, String nodePath) throws Exception { 
		// Removes only this exact path. Toggled descendants stay in the set.
		queryAxis.getToggledNodes().remove(nodePath);
	}
	
	/**
	 * expand/collapse node logic.
	 * logic depend on the fact the node is collapsed or expanded
	 */
	public void handleExpandCollapseNode(AdhocQueryAxis queryAxis, String nodeToToggle) throws Exception{
		// Level index of the node. It must not exceed the visible levels, or get throws
		// IndexOutOfBoundsException. Traced through the steps below: a node that was toggled ends
		// up removed together with its descendants, and one that was not toggled has its
		// descendants cleared and is then added.
		int toggledNodeLevel = new TreePath(nodeToToggle).size() - 1 ; // root node is level 0
		boolean isNodeAlreadyToggled = queryAxis.getToggledNodes().contains(nodeToToggle);
		boolean isCurrentLevelExpanded = queryAxis.getVisibleLevels().get(toggledNodeLevel).isExpanded();

		//  removing all children toggled nodes
		removeChildrenToggledNodes(queryAxis, nodeToToggle);
		// no more actions if collapsing an expanded level
		if (isNodeAlreadyToggled && isCurrentLevelExpanded) {
			return;
		}
		// in case of expand node of a not expanded level add node to toggled
		// in case of collapse node of a collapsed level add node to toggled
		if (!isNodeAlreadyToggled) {
			queryAxis.getToggledNodes().add(nodeToToggle);
		}
	}
	/**
	 * Remove all node's children nodes from the node to toggled set
	 * 
	 * @param nodeToToggle
	 *            The father node
	 */
	private void removeChildrenToggledNodes(AdhocQueryAxis queryAxis, String nodeToToggle){
		// Iterator.remove is used so entries can be dropped during the scan without a
		// ConcurrentModificationException.
		Iterator<String> iterator = queryAxis.getToggledNodes().iterator();
		while (iterator.hasNext()) {
			String toggledNode = iterator.next();
			if (isCollapse(toggledNode, nodeToToggle)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Check if the first node is a collapse of the second node
	 * 
	 * @param toggledNode
	 * @param nodeToToggle
	 */
	private boolean isCollapse(String toggledNode, String nodeToToggle) {
		// A plain string prefix test. Any toggled path whose text begins with nodeToToggle
		// matches, including nodeToToggle itself.
		boolean isChildrenNode = toggledNode.startsWith(nodeToToggle);
		boolean isHigherLevelNode = nodeToToggle.length() <= toggledNode.length();
		return isHigherLevelNode && isChildrenNode;
	}

	public void handleExpandCollapseLevel(AdhocQueryAxis queryAxis, AdhocQueryLevel level, boolean expand) throws Exception {
		List<? extends QueryLevel> vllist = queryAxis.getVisibleLevels();
		// Expanding walks from the level up toward index 0, and collapsing walks down to the last
		// level. Example: with [Year, Quarter, Month], expanding Quarter marks Quarter and Year
		// expanded, while collapsing Quarter collapses Quarter and Month. A level not in the list
		// gives index -1, so the loop does not run.
		int step = expand ? -1: 1;
		for (int l=vllist.indexOf(level); l>=0 && l<vllist.size(); l+=step) {
			AdhocQueryLevel curLevel = (AdhocQueryLevel) vllist.get(l);
			AdhocQueryDimension dim = curLevel.getQueryDimension();
			dim.setLevelExpansion(curLevel.getUniqueName(), expand);
			// Clears toggled nodes on each level whose expansion changed, so old per-node
			// overrides do not outlive the new level state.
			untoggleNodesOnLevel(queryAxis, curLevel);
		}
	}
	
	public AdhocField getAggregatedFieldName(AdhocColumn measure) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	List<AdhocField> getAggregatedFieldNames(AdhocColumn measure, CompiledQuery cq) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	public boolean isDrillThroughEnabled() {
		return true;
	}

	public Query getValueQuery(String fullId) throws Exception {
		// OLAP only
		return null;
	}
	
	public Query getValueQuery(String fullId, int maxNumber, Expression filterExpression) throws Exception {
		// OLAP only
		return null;
	}

	public boolean isOLAP() {
		// Follows getSourceType, not the metadata's own OLAP flag.
		return getSourceType().equals(SourceType.OLAP);
	}
	

	public List<Object> getSummaries(String fullId, Map<String, Object> queryParams, AggregateCreator.Function... functions) throws Exception {
		// The shorter overloads fill in a null filter or an empty parameter map and all end here.
		return getSummaries(fullId, null, queryParams, functions);
	}

	public List<Object> getSummaries(String fullId, AggregateCreator.Function... functions) throws Exception {
		return getSummaries(fullId, (Map<String, Object>)Collections.EMPTY_MAP, functions);
	}

	public List<Object> getSummaries(String fullId, Expression filter, AggregateCreator.Function... functions) throws Exception {
		return getSummaries(fullId, filter, (Map<String, Object>)Collections.EMPTY_MAP, functions);
	}
	
	public List<Object> getSummaries(String fullId, Expression filter, Map<String, Object> queryParams, AggregateCreator.Function... functions) throws Exception {
		List<Object> results = new ArrayList<Object>();
		// The list is read as ordered: Lowest takes the first element, Highest the last, and the
		// distinct counts take its size. List.remove(Object) drops only the first null. Example:
		// [null, 3, 5, 9] with Lowest, Highest, CountDistinct gives [3, 9, 3].
		List<Object> values = getFieldValues(fullId, Integer.MAX_VALUE, filter, queryParams);
		values.remove(null);
		for (AggregateCreator.Function f: functions) {
			switch (f) {
			case DistinctCount:
			case CountDistinct:
				results.add(values.size());
				break;
				
			case Highest:
				if (values.size() > 0) {
					results.add(values.get(values.size()-1));
				} else {
					results.add(null);
				}
				break;
				
			case Lowest:
				if (values.size() > 0) {
					results.add(values.get(0));
				} else {
					results.add(null);
				}
				break;
				
			default:
				// Any other function throws, so results always hold one entry per requested
				// function or nothing at all.
				throw new UnsupportedOperationException(f+"not supported (yet)");
			}
		}
		return results;
	}

	/**
	 * @see BaseDataStrategy.dataStrategyControl
	 */
	public DataStrategyControl getDataStrategyControl() {
		// Topic metadata's control takes precedence. Otherwise the instance this strategy created
		// at construction is returned.
		if(adhocData instanceof AdhocTopicMetadata){
			return ((AdhocTopicMetadata) adhocData).getDataStrategyControl();
		}
		return dataStrategyControl;
	}

	/**
	 * Constructs a dim/metrics dataset from the basic query/raw data combo
	 */
	DataSet getUnrolledDataset(CompiledQuery cq) throws Exception {
		UnrolledDimensionDataSet udds = getUnrolledDimensionDataSet(cq);
		WorkingDataSet wds = null;
		// try to get the RDS...
		try	{
			// The runtime dataset is tried first. Any exception, including a failed cast, falls
			// back to building a working dataset.
			wds = (WorkingDataSet) getRuntimeDataSet(cq);
		} catch (Exception ex)	{
			wds = getWorkingDataSet(false, cq);
		}
		// The full dataset is used, and time-balance values are recomputed before the dataset is
		// attached to the unrolled view.
		DimensionDataSet dds = getDimensionDataSet(wds, true, cq);

		// re-calc time balance content
		reCalculateTimeBalance(dds);

		udds.setDimensionDataSet(dds);
		//LOG UDDS DATA
		if (log.isDebugEnabled()){
			// Debug output only: column metadata, then at most LOG_DISPLAY_ROW rows. Both branches
			// return the same object.
			List<ColumnInfo> columnInfoList = udds.getColumnInfoList();
			int k=0;
			for (ColumnInfo columnInfo:columnInfoList){
				log.debug("RT-META["+k+"] = "+columnInfo.getName()+", "+columnInfo.getDisplay()+", "+columnInfo.getType());
				k++;
			}	
			DataSetIterator dsi = udds.getIterator();
			int colCount = udds.getColumnCount();			
			k=0;
			while(dsi.next()){
				if(k>=LOG_DISPLAY_ROW){
					log.debug("RT-ROW["+k+"] and more!");
					break;
				}
				StringBuffer buf = new StringBuffer("RT-ROW["+k+"] = ");
				for(int i=0;i<colCount;i++){
					buf.append(" ["+dsi.getObject(i)+"] ");
				}
				log.debug(buf.toString());
				k++;
			}
			dsi.close();
			return udds;	
		}
		return udds;
	}
	/**
	 * An instance field, so it is already set when getUnrolledDataset reads it, even though it is
	 * declared below it.
	 */
	private int LOG_DISPLAY_ROW =20;//arbitrary display of 20 rows for debugging purpose
	
	private UnrolledDimensionDataSet getUnrolledDimensionDataSet(CompiledQuery cq) {
		// The choice follows the metadata's OLAP flag, not this strategy's isOLAP.
		if (getAdhocData().isOLAP()) {
			return new UnrolledOLAPDimensionDataSet(this, cq);
		} else {
			return new UnrolledDimensionDataSet(this, cq);
		}
	}

	List<AdhocField> getUnrolledFieldList(CompiledQuery cq) throws Exception {
		UnrolledDimensionDataSet udds = getUnrolledDimensionDataSet(cq);
		
		Map<String, AdhocField> fieldMap = new LinkedHashMap<String, AdhocField>();
		// Starts from the compiled-query fields keyed by name. In a LinkedHashMap, putting an
		// existing key keeps its position, so fields [a, b] with unrolled columns [b, c] give [a,
		// new b, c].
		for (AdhocField f: cq.getFieldList()) {
			fieldMap.put(f.getName(), f);
		}
		int i = 0;
		for (ColumnInfo c: udds.getColumnInfoList()) {
			AdhocField newField = new AdhocField(c.getName(), c.getType());

			// Every unrolled column must have a mapping, or the next line throws
			// NullPointerException.
			AdhocDDSField fieldMapping = udds.getMapping(c.getName());
			newField.setProperty("udds_mapping", fieldMapping.getMappingType().toString());
			newField.setProperty("format", fieldMapping.getFormat());
			newField.setDisplay(c.getDisplay());
			
			AdhocField oldField = fieldMap.get(newField.getName());
			
			if (oldField != null) {
				log.debug("old field "+oldField+" replaced by "+newField);
			}
			fieldMap.put(newField.getName(), newField);
			log.debug("METADATA["+i+"] = "+c.getName()+", "+fieldMapping.getMappingType().toString()+", "+c.getDisplay());
			++i;
		}

		return new ArrayList(fieldMap.values());
	}

	void reCalculateTimeBalance(DimensionDataSet dataSet) throws Exception{
		// Only the first time-balance measure is handled. Measures are compared by reference
		// below.
		if(isOLAP()) return;
		Optional<ColumnInfo> measure = dataSet.getMeasures().stream().filter(ColumnInfo::isTimeBalance).findFirst();
		if(!measure.isPresent()) return;
		TreeNodeImpl rowAxisNode = (TreeNodeImpl) dataSet.getRowAxisNode();
		TreeNodeImpl columnAxisNode = (TreeNodeImpl) dataSet.getColumnAxisNode();

		// Returns when both axes already hold time-balance columns.
		if(!rowAxisNode.getTimeBalanceColumnSet().isEmpty() && !columnAxisNode.getTimeBalanceColumnSet().isEmpty()) return;
		Iterator<TreeNode> rows = rowAxisNode.iterateLevelWithHigherLeaves(rowAxisNode.getDeepestLevel());
		while(rows.hasNext()){
			TreeNode row = rows.next();
			// A fresh column iterator is created per row because an iterator is used up after one
			// pass.
			Iterator<TreeNode> columns = columnAxisNode.iterateLevelWithHigherLeaves(columnAxisNode.getDeepestLevel());
			if(row.getMember().isMeasure() && ((MeasureDimensionMember)row.getMember()).getMeasure() != measure.get()) continue;
			while(columns.hasNext() ){
				TreeNode col = columns.next();
				if(col.getMember().isMeasure() && ((MeasureDimensionMember)col.getMember()).getMeasure() != measure.get()) continue;
				// Cells where both nodes are visible are skipped. The others are visited only for
				// the effect of getAggregateValue on the dataset, since its return value is not
				// used.
				if(col.isVisible() && row.isVisible()) continue;
				dataSet.getAggregateValue(measure.get(), row, col);
			}
		}
	}



	protected boolean shouldFlatten(CompiledDomainQuery cq){
		// Flattens only when the compiled query asks to wrap and its execution query is flat or
		// multi-level.
		return cq.doWrap() && (cq.getExecutionQuery() instanceof FlatQuery ||
				cq.getExecutionQuery() instanceof MultiLevelQuery);
	}

	public Map<String, Object> getDataSourceParameters() {

		return dataSourceParameters;
	}

	public boolean init() {
		// Always returns true, and any failure surfaces as an exception from
		// initDataSourceService.
		initDataSourceService();
		return true;
	}
	
	public boolean isWrap() {
		return wrap;
	}

	public void setWrap(boolean wrap) {
		this.wrap = wrap;
	}

    public QueryStatus isValidQuery(Query inputQuery) throws Exception {
        // The validator is chosen per query type. OK is returned whenever validate returns
        // normally, and the factory must be injected first.
        queryValidatorFactory.getValidator(inputQuery).validate(inputQuery, adhocData);
        return QueryStatus.OK;
    }

	protected void addFilterCalculations(AbstractSemanticLayerDataSet queryDS, boolean withParams, CompiledQuery cq) throws Exception {
		ExpressionEvaluator eval = queryDS.getExpressionEvaluator();
		// Only domain strategies with a compiled query whose execution query has an optimized
		// filter get filter calculations, and cq must then be a CompiledDomainQuery.
		if (cq != null && this instanceof CommonDomainDataStrategy) {
			CommonDomainDataStrategy ds = (CommonDomainDataStrategy) this;
			if (((AbstractQuery) cq.getExecutionQuery()).getOptimizedFilter() != null) {
				// Push-down filters are added with the flag false, and after them the in-memory
				// filters with true.
				List<Expression> pushdownFilters = ((AbstractQuery) cq.getExecutionQuery()).getOptimizedFilter().getPushDownFilters(ds, withParams);
				for (Expression exp : pushdownFilters) {
					((CompiledDomainQuery) cq).addHybridCalculation(new DomainFilter(ds, eval, queryDS, exp, false, (CompiledDomainQuery) cq));
				}
				List<Expression> inMemoryFilters = ((AbstractQuery) cq.getExecutionQuery()).getOptimizedFilter().getInMemoryFilters(ds, withParams);
				for (Expression exp : inMemoryFilters) {
					((CompiledDomainQuery) cq).addHybridCalculation(new DomainFilter(ds, eval, queryDS, exp, true, (CompiledDomainQuery) cq));
				}
			}
		}
	}

	/**
	 * By default, there are no sub filters. Strategies that have sub filters
	 * should override this method.
	 */
	@SuppressWarnings("rawtypes")
	protected List<SubFilter> getInitialSubFilterList(Map reportParameters) {
		// A new list on every call, so callers may change it freely.
		return new ArrayList<SubFilter>();
	}
	
	public void initSubFilterList(AdhocUnifiedState state, @SuppressWarnings("rawtypes") Map reportParameters){
		// Runs only once per state. Later calls keep the list already stored.
		if(!state.getInitedSubFilterList()){
			state.setSubFilterList(getInitialSubFilterList(reportParameters));
		}
	}

	/**
	 * By default, there is no state, so the only thing to do is return the subfilter list.
	 * Strategies that have sub filters with state should
	 * override this method.
	 */
	public List<SubFilter> getSubFilterList(AdhocUnifiedState state, boolean draft) throws Exception {
		// Copies the parameter values, so the state's own map is not handed to the sub-filter
		// hook.
		@SuppressWarnings("unchecked")
		Map reportParameters = new HashMap(state.getReportParameterValues());
		initSubFilterList(state, reportParameters);
		// Draft requests read the raw list, and others read the state's regular list.
		List<SubFilter> subFilterList = draft ? state.getRawSubFilterList(): state.getSubFilterList(); 
		ExpressionEvaluator evaluator = this.getAdhocData().getFieldExpressionEvaluator();
		//Must run this in order for sub filters to work
		for (SubFilter subFilter : subFilterList) 
		{
			subFilter.updateLegacyDateExpressionString(evaluator);
		}
		return subFilterList;
	}

	/**
	 * In order to be able to build the proper crosstab matrix, it may be easier to use a DimensionDataSet rather than
	 * a flat WorkingDataSet
	 */
	public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet, CompiledQuery cq) throws Exception{
		// by default we'll just use the basic mechanism to produce the domain
		return getDimensionDataSet(wds, useFullDataSet, cq, false);
	}



	//
	// services injection
	//

	public AdHocFormattingService getAdHocFormattingService() {
		return adHocFormattingService;
	}

	public void setAdHocFormattingService(AdHocFormattingService adHocFormattingService) {
		this.adHocFormattingService = adHocFormattingService;
	}

	public FilterConstructor getDefaultFilterConstructor() {
		return defaultFilterConstructor;
	}

	public void setDefaultFilterConstructor(FilterConstructor defaultFilterConstructor) {
		this.defaultFilterConstructor = defaultFilterConstructor;
	}

	// services injection
	private AdHocFormattingService adHocFormattingService;
	private FilterConstructor defaultFilterConstructor;
    private QueryValidatorFactory queryValidatorFactory;

	/**
	 * Must be set before isValidQuery, which uses it without a null check.
	 */
	public void setQueryValidatorFactory(QueryValidatorFactory queryValidatorFactory) {
		this.queryValidatorFactory = queryValidatorFactory;
	}
}
