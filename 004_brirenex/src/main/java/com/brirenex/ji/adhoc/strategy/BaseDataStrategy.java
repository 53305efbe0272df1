package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.QueryInterceptor;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.commons.semantic.staging.DataStrategyControlImpl;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.config.AdhocConfiguration;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.query.AdhocMultiAxisQuery;
import com.brirenex.ji.adhoc.query.AdhocMultiLevelQuery;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRValueParameter;

import org.apache.log4j.Logger;

/**
 * Abstract superclass of the strategy (aka Engines) which
 * interact with the various data sources (jdbc, olap, domains, ...)
 * to run queries and fill a WorkingDataSet with results.
 * 
 * This abstract class implements routines common to the various types
 * of data sources.
 *  
 */
@SuppressWarnings({"unchecked", "deprecation"})
public abstract class BaseDataStrategy implements AdhocDataStrategy {

	private static Logger log = Logger.getLogger(BaseDataStrategy.class);
	protected ReportDataSourceService dataSourceService;
	protected boolean dataSourceServiceInitted;
	protected boolean snapshotEnabled = false;
	protected AuditContext auditContext;
	protected QueryStatus queryStatus = QueryStatus.OK;

	/** where we fetch the data */
	private AdhocEngineServiceImpl adhocEngine;
	/** defines our fields/properties */
	private AdhocMetadata adhocData;
	/** current state of crosstab, filters, */
	private AdhocUnifiedState adhocState;
	private Map reportParameters = new HashMap();
	private int maxRows = Integer.MAX_VALUE;
	private boolean checkedMaxRows = false;
	private boolean hitMaxRows = false;
	private AdhocConfiguration adhocConfiguration;
	private String name;
	
    private int dataSetSize = Integer.MAX_VALUE;

	/**
	 * true if we're that ICs are used for top-groups etc.
	 */
	private boolean ICGenerationEnabled;
	
	/**
	 * by default we apply maxRows to aggregateValues.
	 * This can be overriden by the strategy
	 */
	private boolean applyMaxRowsToAggregates = true;
	
	private String escapedVariableChars;

	private boolean runtime;

	private Map<String, String> properties = new HashMap<String, String>();

	private DataStrategyControl dataStrategyControl = new DataStrategyControlImpl();

	public SourceType getSourceType() {
		return SourceType.TABULAR;
	}

	public void setAuditContext(AuditContext auditContext) {
		this.auditContext = auditContext;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * every data strategy has a reference to the metadata
	 * representing the topic.
	 */
	public AdhocMetadata getAdhocData() {
		return adhocData;
	}

	public void setAdhocData(AdhocMetadata adhocData) {
		this.adhocData = adhocData;
	}

	public AdhocTopicMetadata getAdhocTopicData() {
		return (AdhocTopicMetadata) this.adhocData;
	}

	public AdhocUnifiedState getState() {
		return adhocState;
	}

	public void setState(AdhocUnifiedState adhocState) {
		this.adhocState = adhocState;
	}

	public Map getReportParameters() {
		return reportParameters;
	}

	// Starts from a fresh map on every call, so later puts from initParameters never land in the
	// caller's map. A null argument leaves the parameters empty, and JRValueParameter entries are
	// stored as their plain values.
	public void setReportParameters(Map reportParameters) {
		this.reportParameters = new HashMap();
		if (reportParameters != null) {
			// deal with JRValueParameters
			Iterator ki = reportParameters.keySet().iterator();
			while (ki.hasNext()) {
				String key = (String) ki.next();
				Object value = reportParameters.get(key);
				if (value instanceof JRValueParameter)
					value = ((JRValueParameter) value).getValue();
				this.reportParameters.put(key, value);
			}
		}
	}

	public AdhocEngineServiceImpl getAdhocEngine() {
		return adhocEngine;
	}

	public void setAdhocEngine(AdhocEngineServiceImpl adhocEngine) {
		this.adhocEngine = adhocEngine;
	}

	public QueryStatus getQueryStatus() throws Exception {
		return queryStatus;
	}

	public ConfigurationObject getSlConfig() {
		return adhocEngine.getSlConfig();
	}

	// The order of the puts matters: extra report parameters from the metadata go in after
	// REPORT_MAX_COUNT and replace it if they use the same key. maxQueryExecutionTimeSec is put
	// last, so it wins over both.
	public void initParameters() {

		initDataSourceService();

		int softLimit = getMaxQueryRows();
		getReportParameters().put("REPORT_MAX_COUNT", softLimit);
		getReportParameters().putAll(getAdhocData().getExtraReportParameters());
		getReportParameters().put(
				"maxQueryExecutionTimeSec",
				new Integer(getSlConfig().getMaxExecutionTimeSec()));
	}

	protected void initDataSourceService() {
		// Runs at most once per instance. The flag is set even when the metadata has no data
		// source service, so a missing service is not looked up again.
		if (dataSourceServiceInitted)
			return;
		dataSourceService = getAdhocData().getDataSourceService();
		if (dataSourceService != null)
			dataSourceService.setReportParameterValues(getReportParameters());
		dataSourceServiceInitted = true;
	}
	
	protected void cleanUp() {
		if (dataSourceService != null)
			dataSourceService.closeConnection();
	}
	
	// Each call configures a clone of the engine's interceptor, so setDataset and setParams apply
	// to that clone and not to the engine's own instance. Returns null when the engine has no
	// interceptor.
	protected QueryInterceptor initQueryInterceptor(JRDataset jrDataset) {
		QueryInterceptor qiInstance = null;
		if (getAdhocEngine().getQueryInterceptor() != null) {
			qiInstance = (QueryInterceptor) getAdhocEngine()
					.getQueryInterceptor().clone();
			qiInstance.setDataset(jrDataset);
			qiInstance.setParams(getReportParameters());
		}
		return qiInstance;
	}

	/**
	 * return a DimensionDataSet which will be the
	 * input to the crosstab query
	 */
	public DimensionDataSet getDimensionDataSet(WorkingDataSet wds,
			boolean useFullDataSet) throws Exception {

		DimensionDataSetImpl dds = wds.getDimensionDataSet();

		// limit number of results in the crosstab
		dds.setMaxRows(useFullDataSet ? Integer.MAX_VALUE : adhocState
				.getMaxRowsValue());
		dds.setHideAllForSingleMember(adhocState
				.getBooleanProperty("hideAllForSingleMember"));

		// Measures are registered before any dimension. Only MEASURE mappings are used here; group
		// levels are added per axis below.
		for (AdhocDDSField field : getDimensionDataSetMapping().values()) {
			switch (field.getMappingType()) {
			case MEASURE:
				dds.addMeasure(field.getName(), field.getExpression(), field.getType());
				ColumnInfo ci = dds.getMeasure(field.getName());
				ci.setDisplay(field.getDisplay());
				break;
			default:
				// row/col groups are handled specially
				break;
			}
		}
		AdhocQueryAxis rowAxis = adhocState.getCrosstabState().getRowAxis();
		AdhocQueryAxis colAxis = adhocState.getCrosstabState().getColumnAxis();

		dds.setToggledNodes(AxisName.ROWS, rowAxis.getToggledNodes());
		dds.setToggledNodes(AxisName.COLUMNS, colAxis.getToggledNodes());

		// Counts the visible levels on each axis, skipping the Measures level. For example, two
		// row levels plus Measures and one column level give "2|1".
		String discriminatorKeyForNonAggregatedField = getDiscriminatorKeyForNonAggregatedField();

		// Rows are added before columns, each in visible-level order. The column-info name falls
		// back to the level's unique name when no group claims it.
		for (AdhocQueryLevel level : rowAxis.getVisibleLevels()) {
			String columnInfoName = getColumnInfoName(level.getUniqueName());
			dds.addDimension(AxisName.ROWS, level, getCategorizerName(dds,
					level, columnInfoName), columnInfoName, 
					discriminatorKeyForNonAggregatedField);
		}
		for (AdhocQueryLevel level : colAxis.getVisibleLevels()) {
			String columnInfoName = getColumnInfoName(level.getUniqueName());
			dds.addDimension(AxisName.COLUMNS, level, getCategorizerName(dds,
					level, columnInfoName), columnInfoName, 
					discriminatorKeyForNonAggregatedField);
		}

		return dds;
	}

	/**
	 * factory routine which sub-classes can override to customize
	 * the columnInfos "behind" the crosstab
	 * 
	 */
	public Map<String, AdhocDDSField> getDimensionDataSetMapping() {
	      Map<String, AdhocDDSField> mappings = new LinkedHashMap<String, AdhocDDSField>();
	      int measureIndex = 0;
	        for ( AdhocColumn m : adhocState.getValidMeasures())
          {
            // The position suffix keeps keys distinct when the same column is used as a measure
            // more than once, e.g. "Sales_m0" and "Sales_m1". The LinkedHashMap keeps measures in
            // state order.
            String measureName = m.getName() + "_m" + measureIndex++;
            AdhocDDSField mapping = 
              new AdhocDDSField(AdhocDDSField.MappingType.MEASURE, measureName, m.getFunctionType(true));
            // The field is looked up by the suffixed name. When no such field exists, the column's
            // label with its aggregate function is shown instead.
            AdhocField field = (AdhocField) getAdhocData().findField(measureName);
            String measureDisplay;
            if (field != null){
            	measureDisplay = field.getDisplay();
            }else {
            	measureDisplay = m.getLabelWithAggregateFunction();
            }
            mapping.setDisplay(measureDisplay);
            mapping.setExpression(getAggregateExpression(m));
            mapping.setFormat(m.getFunctionMaskOrDefault());
            mappings.put(measureName, mapping);
          }
		
		AdhocQueryAxis rowAxis = adhocState.getCrosstabState().getRowAxis();
		for (AdhocQueryLevel level : rowAxis.getVisibleLevels()) {
			getColumnInfoName(level.getUniqueName());
		}
		AdhocQueryAxis colAxis = adhocState.getCrosstabState().getColumnAxis();
		for (AdhocQueryLevel level : colAxis.getVisibleLevels()) {
			getColumnInfoName(level.getUniqueName());
		}
		return mappings;
	}
	
	String getDiscriminatorKeyForNonAggregatedField() {
		int rowLevel = 0;
		int colLevel = 0;
		for (AdhocQueryLevel level : adhocState
			.getCrosstabState().getRowAxis().getVisibleLevels()) {
				// The Measures level is recognised by name, ignoring case.
				if (level.getName().equalsIgnoreCase("Measures")) {
					continue;
				}
				rowLevel++;
			}					
			for (AdhocQueryLevel level : adhocState
					.getCrosstabState().getColumnAxis().getVisibleLevels()) {
						if (level.getName().equalsIgnoreCase("Measures")) {
							continue;
						}
						colLevel++;
					}					
		return rowLevel + "|" + colLevel;
	}

	protected String getCategorizerName(DimensionDataSetImpl dds,
			AdhocQueryLevel level, String columnInfoName) {
		// The Measures level is never categorized.
		if (level.isMeasuresLevel())
			return null;
		Field field = dds.getColumnInfo(columnInfoName);

		String catName = level.getCategorizerName();
		boolean isUnionSQL = this instanceof CommonDomainDataStrategy
				&& ((CommonDomainDataStrategy) this).isDoUnionQuery();

		// With no categorizer on the level, the default for the field's type is used. It is also
		// written back to the query dimension, so later calls find it already set.
		if (catName == null) {
			Categorizer cat = adhocEngine.getCategorizerFactory()
					.getDefaultCategorizer(field.getType());

			if (cat != null) {
				catName = cat.getName();
				level.getQueryDimension().setCategorizerName(catName);
			}
		}

		// Union-query domain strategies need the "_with_discriminator" variant of a categorizer,
		// and all others need the plain one. The name is only swapped when the current name is the
		// wrong kind: "date" becomes "date_with_discriminator" under a union query, and without
		// one the suffix's length is cut off the end.
		if (catName != null
				&& isUnionSQL != catName
						.endsWith("_with_discriminator")) {
			try {
				Categorizer cat;

				if (isUnionSQL)
					cat = adhocEngine.getCategorizerFactory().getCategorizer(
							field.getType(),
							catName
									+ "_with_discriminator");
				else
					cat = adhocEngine.getCategorizerFactory().getCategorizer(
							field.getType(),
							catName
									.substring(
											0,
											catName.length()
													- "_with_discriminator"
															.length()));

				catName = cat.getName();
			} catch (Exception ex) {
			}
		}

		return catName;
	}

	// State groups are searched before the crosstab column groups, and the first name match wins.
	// With no match the level name itself is returned.
	private String getColumnInfoName(String levelName) {
		for (AdhocGroup group : adhocState.getGroups()) {
			if (group.getName().equals(levelName)) {
				return group.getLookupColumnName();
			}
		}
		if(adhocState.getCrosstabState() != null){
			for (AdhocGroup group : adhocState.getCrosstabState()
					.getColumnGroups()) {
				if (group.getName().equals(levelName)) {
					return group.getLookupColumnName();
				}
			}
		}
		return levelName;
	}

	/**
	 * apply top-level, top-last filters to wds
	 * 
	 * @throws Exception
	 */
	protected void applyStateToWorkingDataSet(WorkingDataSet wds)
			throws Exception {
		wds.setLocale(getAdhocData().getLocale());
		// The row limit is only applied when a state is present. Otherwise the working data set
		// keeps its own.
		if (getState() != null)
			wds.setMaxRows(getMaxReturnedRows());
		wds.setApplyMaxRowsToAggregates(applyMaxRowsToAggregates);

		// set based on engine property
		wds.setDisplayNullAsZeroForAggregateValue(
			isDisplayNullAsZeroForAggregateValue()
		);
	}

	/**
	 * 
	 * @return applyMaxRowsToAggregates
	 */
	public boolean isApplyMaxRowsToAggregates() {
		return applyMaxRowsToAggregates;
	}
	
	/**
	 * 
	 * @param applyMaxRowsToAggregates
	 */
	public void setApplyMaxRowsToAggregates(boolean applyMaxRowsToAggregates) {
		this.applyMaxRowsToAggregates = applyMaxRowsToAggregates;
	}



	/**
	 * for implementation when extending this class
	 * 
	 * @return the maximum number of rows that can be returned from the
	 *         topic/data source
	 */
	protected abstract int getMaxQueryRows();

	/**
	 * utility used during uses like crosstab QATs
	 */
	public List<Object> getFieldValues(String fieldName) throws Exception {
		return getFieldValues(fieldName, Integer.MAX_VALUE, null);
	}

	public int getMaxReturnedRows() {
		return maxRows;
	}

	public void setMaxReturnedRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * the number of rows we returned from the data source.
	 * default to Integer.MAX_VALUE in case we're faking the data
	 * set (e.g. OLAP).
	 */
	public int getDataSetSize() {
		return dataSetSize;
	}

	public void setDataSetSize(int dataSetSize) {
		this.dataSetSize = dataSetSize;
	}

	protected void checkMaxRows(WorkingDataSet wds) {
		// Must run before hitMaxRows(), which throws until this has been called. The limit is
		// exceeded only when the full row count is strictly greater, so a count equal to the limit
		// is not flagged.
		checkedMaxRows = true;
		hitMaxRows = wds.getFullRowCount() > getSlConfig()
				.getMaxResultSetRows();
	}

	public boolean hitMaxRows() {
		if (!checkedMaxRows)
			throw new IllegalArgumentException(
					"called hitMaxRows() before we ran the query");
		return hitMaxRows;
	}

	public boolean isDisplayNullAsZeroForAggregateValue() {
		return adhocConfiguration.isDisplayNullAsZeroForAggregateValue();
	}

	/**
	 * @param adhocConfiguration
	 *            to set
	 */
	public void setAdhocConfiguration(AdhocConfiguration adhocConfiguration) {
		this.adhocConfiguration = adhocConfiguration;
	}

	/**
	 * return the expression to aggregate the measure, built as agg(expr)
	 * from getAggregateFunction and getAggregateFieldName
	 *  
	 * @param measure
	 * @return
	 */
	public String getAggregateExpression(AdhocColumn measure) {
		// Built by plain concatenation, e.g. function "Sum" and field "Sales" give "Sum(Sales)".
		return getAggregateFunction(measure) + "(" + getAggregateFieldName(measure) + ")";  
	}

	/**
	 * return the aggregate function for a measure, or null if pre-aggregated
	 * Does not handle the "ref" option.
	 * 
	 * @param measure
	 * @return
	 */
	abstract public String getAggregateFunction(AdhocColumn measure);
	
	/**
	 * return the field referenced by the measure, defaulting to the field name,
	 * handling calculated fields and customFieldExpression
	 * 
	 * @param measure
	 * @return
	 */
	abstract public String getAggregateFieldName(AdhocColumn measure);

	/**
	 * return the fields names referenced by the measure
	 * which may be > 1 for non-standard aggregations 
	 * (e.g. weighted AVG needs (weight, value))
	 * @param measure
	 * @return
	 */
	abstract public String[] getAggregateFieldNames(AdhocColumn measure);

	/**
	 * whether isaggregated queries require a group by
	 * depending on whether have select fields and /or
	 * aggregate functions, we may not need a group by clause
	 * 
	 * @return
	 */
	abstract public boolean isDoGroupQuery();
	
	/**
	 * used to see whether the query was cancelled and closeConnection was called
	 * @return recentlyCanceled
	 */
	public boolean wasInterrupted() {
		return false;
	}

	/**
	 * return the expression used as the initial (base) filter
	 * when the users opens the filter-dialog on a field.
	 * 
	 * For the "Measures" dimension the child names the field,
	 * otherwise the dimension does. The expression is built by the
	 * engine's default filter constructor.
	 * 
	 * @param dimension
	 * @return
	 */
    public Expression getDefaultFilter(String dimension, String child) throws Exception
	{
      // For the Measures dimension the field is named by the child, otherwise by the dimension.
      String fieldName = "Measures".equals(dimension) ? child : dimension;
      Field f = adhocData.findField( fieldName );
      ExpressionEvaluator evaluator = getExpressionEvaluator();
	  return adhocEngine.getDefaultFilterConstructor().getDefaultFilterExpression(f, evaluator, this);
	}

    public void initSubFilterList() {
        // Parameters are initialised on every call. The sub-filter list is only replaced while the
        // state reports it as not yet initialised.
        initParameters();
        AdhocUnifiedState state = getState();
        if (!state.getInitedSubFilterList()) {
            state.setSubFilterList(getInitialSubFilterList());
        }
    }
	/**
	 * the initial list of SubFilters, empty by default
	 */
	protected List<SubFilter> getInitialSubFilterList() {
		return new ArrayList<SubFilter>();
	}
	
	/**
	 * resets the state's SubFilters to the initial list
	 */
	public void resetSubFilters() {
		getState().setSubFilterList( getInitialSubFilterList() );
	}
	
	/**
	 *  @param newFilter to be added to filter list (e.g. toolbar/xtab)
	 * @throws Exception 
     */
	public void mergeFilters( SubFilter newFilter, boolean isSlice ) throws Exception {
		// default does nothing
	}
	
	
	/**
	 * similar to mergeFilters but instead of adding or changing filters, this
	 * does and update
	 * 
	 * @param updatedFilter
	 * @throws Exception
	 */
	public void updateFilters( SubFilter updatedFilter ) throws Exception {
		// default does nothing	
	}
	
	/**
	 * if a report supports the idea of adding/merging to existing "filters"
	 * targeted at a particular dimension, then this specifies the maximum
	 * number of filter values supported
	 * 
	 * @return
	 */
	public int getMaxFilterValues() {
		return 0;
	}
	
	
	/**
	 * for facet filters (e.g. top-most filter just above the crosstab) when there maybe a cascade of filters,
	 * each new filter should restrict itself to the values of the parent facet filter 
	 * @return the expression that this filter depends on
	 * @throws Exception 
	 */
	public List<Expression> getMemberExpressionList( String fieldName, int maxNumber, Expression filterExpression ) throws Exception {
		return null;
	}
	
	/**
	 * why parameter values change we may have to reset filters that exceed the value list
	 * @param adhocParams
	 */
	public void updateParameters(Map<String, AdhocParameter> adhocParams) {
		// default does nothing
	}


	/**
	 * main use is determine means aggregating is done by database
	 * e.g. we have calculate first, so don't advise agg'ing on the client
	 */
	public boolean isAggregateFirstCalculation( AdhocColumn column) throws Exception {

		String fieldName = getAggregateFieldName(column);
		String aggregateFunction = getAggregateFunction(column);

		return isAggregateFirstFieldCalculation(fieldName, aggregateFunction);
	}

	
	/**
	 * will be used to determine field & function combination passed to the backend
	 * should be aggregated before the main query is run
	 * 
	 * @param fieldName
	 * @param aggregateFunction
	 * @return
	 */
	public boolean isAggregateFirstFieldCalculation( String fieldName, String aggregateFunction) throws Exception {


		boolean aggregateFirst = false;

		return aggregateFirst;
	}

	public AdhocField getAggregatedField(AdhocColumn column) throws Exception {
		String fieldName = getAggregateFieldName(column);
		return getFieldForName(fieldName);
	}

	public List<AdhocField> getAggregatedFields(AdhocColumn column) throws Exception {
		String[] fieldNames = getAggregateFieldNames(column);
		List<AdhocField> fields = new ArrayList<AdhocField>();
		for ( String fieldName : fieldNames)
			fields.add(getFieldForName(fieldName));
		return fields;
	}
	
	public AdhocField getFieldForName(String fieldName) throws Exception {
		// Linear scan over the field list. Returns null when no field matches, and fieldName must
		// not be null.
		List<AdhocField> fields = getFieldList();
		for (AdhocField field : fields) {
			if (fieldName.equals(field.getName())) 
				return field;
		}
		return null;
	}
	
	public AdhocColumn getColumnForField(String fieldName) {
		for (AdhocColumn column : adhocState.getColumns()) {
			if (fieldName.equals(column.getName())) 
				return column;
		}
		return null;
	}

	public boolean isICGenerationEnabled() {
		return ICGenerationEnabled;
	}

	public void setICGenerationEnabled(boolean iCGenerationEnabled) {
		ICGenerationEnabled = iCGenerationEnabled;
	}
	
	
	public String getFieldAggregationType(AdhocField field, String aggregation) throws Exception {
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
		// properties may have been set to null through setProperties, in which case every lookup
		// yields null.
		return properties == null ? null : properties.get(name);
	}
	
	/**
	 * utility for getting the int-value of a property
	 */
	public Integer getIntegerProperty(String name) {
		String prop = getProperty(name);
		if (prop == null) return null;
		// A present but non-numeric value throws NumberFormatException. An absent one returns null
		// rather than 0.
		return Integer.parseInt(prop);
	}

	public boolean isSnapshotEnabled() {
		return snapshotEnabled;
	}

	public void setSnapshotEnabled(boolean snapshotEnabled) {
		this.snapshotEnabled = snapshotEnabled;
	}
	
	
	public Map<String, List<SubFilter>> getFiltersByDimension() throws Exception {
		return null;
	}
	

	public AdhocLevel getFilterLevel(ExpressionEvaluator eval, SubFilter filter) 
			throws Exception {
		return null;
	}
	
	/**
	 * e.g cascade of facet filters 
	 */
	public SubFilter getCascadeSource(AdhocLevel level) throws Exception {
		return null;
	}

	
	/**
	 * called before rendering and after state has been loaded/changed
	 */
	public void normalizeState() throws Exception {
		// will be a no-op in sub-classes which override as appropriate
		// in some modes (e.g. groups/mainscreen) we don't have a crosstab
		CrosstabStateDelegate crosstabState = getState().getCrosstabState();


	    // if we do measures, should be on a row or column group
	    addOrRemoveMeasuresDimension();

	    normalizeLevelVisibility(crosstabState.getRowDimensions());
		normalizeLevelVisibility(crosstabState.getColumnDimensions());
		
		normalizeLevels(crosstabState.getRowAxis());
		normalizeExpandedTuples(crosstabState.getRowAxis());
		normalizeLevels(crosstabState.getColumnAxis());
		normalizeExpandedTuples(crosstabState.getColumnAxis());
	}
	
	private void normalizeLevelVisibility(List<AdhocQueryDimension> dimensions) {
		// Only non-OLAP sources are affected. A dimension with exactly one level always has that
		// level made visible.
		if (!isOLAP()) {
			for (AdhocQueryDimension dimension : dimensions) {
				if (dimension.getLevels().size() == 1) {
					dimension.setLevelVisibility((AdhocQueryLevel) dimension.getLevels().get(0), true);
				}
			}
		}
	}
	
	// TODO: Move this up to AdhocState as a normalization
	/**
	 *  If the measures state changes from 0 to > 0 measures, and if groups does not contain
	 *  the Measures level, then add the Measures group. Conversely, if measures goes to 0
	 *  and groups contains the Measures level, then remove Measures group. This guarantees
	 *  the outcome of getMeasures in the crosstab, chart, and formatting dialog
	 */
	public void addOrRemoveMeasuresDimension() {
		//only do it for crosstab page and chart page
		String mode = getState().getMode();
		// Only crosstab and chart modes get a Measures group; all other modes are left untouched.
		if (mode.equals("crosstab") || mode.equals("olap_crosstab") || mode.equals("ichart") || mode.equals("olap_ichart")) {
			AdhocUnifiedState state = getState();
			CrosstabStateDelegate xtabState = state.getCrosstabState();
			if(state.hasValidMeasures()){
				if(!xtabState.isGroupUsed("Measures")){
					// Inserting at the current group count appends Measures after all existing
					// groups.
					int nRows =  state.getNumberOfGroups();
					state.insertGroup("Measures", nRows);// Add a group of Measures level to last row
				}
			}else{
				if(xtabState.isGroupUsed("Measures")){
					try {
						xtabState.removeGroupByName("Measures"); 
					} catch(Exception e) {
						// A failed removal is only logged, and the Measures group stays in place.
						log.debug("Exception attempting to remove Group Measures " + e.getMessage());
					}		
				}
			}
		}
	}

	/**
	 * @param queryAxis
	 * @throws Exception
	 */
	public void normalizeLevels(AdhocQueryAxis queryAxis) throws Exception {
		// every level above the lowest expanded level is expanded too
		ArrayList<AdhocQueryLevel> bottomUp = new ArrayList<AdhocQueryLevel>(queryAxis.getVisibleLevels());
		// Walks from the lowest visible level upward. Every level above the lowest expanded one is
		// set expanded. For example, with levels A, B, C and only B expanded, A becomes expanded
		// and C is unchanged.
		Collections.reverse(bottomUp);
		boolean foundExpanded = false;
		for (AdhocQueryLevel level : bottomUp) {
			if (foundExpanded) {
				level.getQueryDimension().setLevelExpansion(level.getUniqueName(), true);
			} else if (level.isExpanded()) {
				foundExpanded = true;
			}
		}
	}

	/**
	 * @param queryAxis
	 * @throws Exception
	 */
	public void normalizeExpandedTuples(AdhocQueryAxis queryAxis) throws Exception {
		// default does nothing
	}
	
	/**
	 * @param xtabState
	 * @param level
	 * @throws Exception
	 */
	public void untoggleNodesOnLevel(CrosstabStateDelegate xtabState, AdhocQueryLevel level) throws Exception {
		// based on level, remove from selected nodes
		AdhocQueryDimension qd = level.getQueryDimension();
		AdhocQueryAxis queryAxis = xtabState.getAxisForDimension(qd);
		List<AdhocQueryLevel> visibleLevels = queryAxis.getVisibleLevels();
		int levelIndex = visibleLevels.indexOf(level);
		
		Set<String> pathsToDelete = new HashSet<String>();

		for (String path : queryAxis.getToggledNodes()) {
			// Path length minus one gives the zero-based depth of the node, so a one-element path
			// belongs to the first visible level.
			int pathLevel = TreeNodeImpl.getPathLength(path) - 1;
			if (pathLevel == levelIndex) {
				pathsToDelete.add(path);
				log.debug("deleting path '" + path + "': level being collapsed");
			}
		}

		// Matches are collected first and removed afterwards, so the toggled-node collection is
		// not modified while it is being iterated.
		queryAxis.getToggledNodes().removeAll(pathsToDelete);
	}
	
	/**
	 * removes the node from the toggled nodes of the axis
	 * @param nodePath
	 * @throws Exception
	 */
	public void collapseChildren(AdhocQueryAxis queryAxis, String nodePath) throws Exception {
		queryAxis.getToggledNodes().remove(nodePath);
	}


	public void handleExpandCollapseNode(AdhocQueryAxis queryAxis, String nodePath) throws Exception {
		List<String> dimNames = new ArrayList<String>();
		for (AdhocQueryDimension qd : queryAxis.getDimensions())
			dimNames.add(qd.getName());
		
		// Toggles the node: a path already present is removed, otherwise it is added.
		if (queryAxis.getToggledNodes().contains(nodePath)) {
			collapseChildren(queryAxis, nodePath);
		} else {
			queryAxis.getToggledNodes().add(nodePath);
		}
	}

	
	/**
	 * if expanding any child must be expanded
	 * if collapsing any parent must also be collapsed
	 * 
	 * TODO: rewrite crosstab collapse/expand so we expand to all parent dimensions
	 * (not just the parent asked for).
	 */
	public void handleExpandCollapseLevel(CrosstabStateDelegate crosstabState, AdhocQueryLevel level, boolean expand) throws Exception {
		
		AdhocQueryAxis queryAxis = crosstabState.getAxisForDimension(level.getQueryDimension());
		List<AdhocQueryLevel> vllist = queryAxis.getVisibleLevels();
		// Expanding walks from the level up to the top; collapsing walks from the level down to
		// the bottom. For example, with four visible levels, expanding index 2 touches 2, 1, 0,
		// and collapsing index 1 touches 1, 2, 3. Each visited level also loses its toggled nodes.
		// A level that is not visible gives index -1, and nothing happens.
		int step = expand ? -1 : 1;
		for (int l = vllist.indexOf(level); l >= 0 && l < vllist.size(); l += step) {
			AdhocQueryLevel curLevel = vllist.get(l);
			AdhocQueryDimension dim = curLevel.getQueryDimension();
			dim.setLevelExpansion(curLevel.getUniqueName(), expand);
			untoggleNodesOnLevel(crosstabState, curLevel);
		}
	}

	// over-ride when inserting sql comments
	public String getQueryText(boolean insertComments) throws Exception {
		return getQueryText();
	}
	
	public AdhocField getAggregatedFieldName(AdhocColumn measure) throws Exception {
		throw new UnsupportedOperationException();
	}

	public List<AdhocField> getAggregatedFieldNames(AdhocColumn measure) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	public boolean isDrillThroughEnabled() {
		return true;
	}
	
	public String getEscapedVariableChars() {
		return escapedVariableChars;
	}
	
	public void setEscapedVariableChars(String escapedVariableChars) {
		this.escapedVariableChars = escapedVariableChars;
	}

	public AdhocDataStrategy getValueQueryStrategy(String fullId) throws Exception {
		return null;
	}
	
	public boolean isOLAP() {
		return getSourceType().equals(SourceType.OLAP);
	}

	public class MemberFormatter
	{
		private Locale locale;
		private TimeZone timeZone;
		
		public MemberFormatter(Locale locale, TimeZone timeZone)
		{
			this.locale = locale;
			this.timeZone = timeZone;
		}
		
		public String format(Object value, String mask)
		{
			@SuppressWarnings("rawtypes")
			Class valueClass = value == null ? String.class : value.getClass();
			return adhocEngine.formatValue(value, mask, valueClass.getName(), locale, timeZone, true);
		}
		
		public Locale getLocale()
		{
			return locale;
		}
		
		public TimeZone getTimeZone()
		{
			return timeZone;
		}
	}	
	
	public List<Object> getSummaries(String fieldName, AggregateCreator.Function ...functions)throws Exception 
	{
		return getSummaries(fieldName, null, functions);
	}
	
	public List<Object> getSummaries(String fieldName, Expression filter, AggregateCreator.Function ...functions)
			throws Exception
	{
		List<Object> results = new ArrayList<Object>();
		//TODO - fix unlimted reference...
		List<Object> values = getFieldValues(fieldName, Integer.MAX_VALUE, filter);
		values.remove(null); // remove null since it screws up set functions, rather do explicitly if you need to
		// Only count-distinct, highest and lowest are handled; any other function throws
		// UnsupportedOperationException. Results come back in the same order as the functions
		// passed.
		for (AggregateCreator.Function f : functions){
			switch (f) {
			case DistinctCount :
			case CountDistinct : {
				// The count is the size of the value list after the null entry is removed.
				results.add(values.size());
				break;
			}
			case Highest : {
				if (values.size() > 0) {
					results.add(values.get(values.size()-1));
				} else {
					results.add(null);
				}
				break;
			}
			case Lowest : {
				if (values.size() > 0) {
					results.add(values.get(0));
				} else {
					results.add(null);
				}
				break;
			}
			default :
				throw new UnsupportedOperationException(f+ "not supported (yet)");
			}
		}
		return results;
		
	}

	public void applyAllGroups(WorkingDataSet wds) {
	}

	public void applyGroup(WorkingDataSet wds, String name) {
	}

	public void applyTopGroup(WorkingDataSet wds) {
	}

	public MultiLevelQuery getMultiLevelQuery(AdhocUnifiedState state) {
		return new AdhocMultiLevelQuery(state);
	}

	public MultiAxisQuery getMultiAxisQuery(AdhocUnifiedState state) {
		return new AdhocMultiAxisQuery(state);
	}
	
	public String getValueQueryText() throws Exception {
		return null;
	}

	public AdhocDataStrategy getValueQueryStrategy(
			String fieldName, int maxNumber, Expression filterExpression)
			throws Exception {
		return null;
	}

	public boolean isRuntime() {
		return runtime;
	}

	public void setRuntime(boolean runtime) {
		this.runtime = runtime;
	}
	
	public DataStrategyControl getDataStrategyControl() {
		// Topic metadata supplies its own control. This instance's control is used only for any
		// other metadata.
		if (adhocData instanceof AdhocTopicMetadata) {
			return ((AdhocTopicMetadata) adhocData).getDataStrategyControl();
		}
		return dataStrategyControl;
	}
	
}
