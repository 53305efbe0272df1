/*
 * Declares what an adhoc data strategy offers so that views can run against tabular or OLAP
 * sources. A strategy holds metadata, the unified state, report parameters and string properties.
 * From these it produces working, runtime and dimension data sets, query text, field values,
 * summaries and filter structures. It also updates crosstab state on expand and collapse, and
 * answers aggregation lookups per column or field. SimpleReportGenerator, for example, reads
 * getState to choose its report builder.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.List;
import java.util.Map;

/**
 * strategy interface for dealing with different data sources and ways of converting between domain and query
 */
public interface AdhocDataStrategy {

    /**
     * Key of a strategy property, kept as a constant so callers and implementations use the same
     * string.
     */
    public static final String MAX_VALUES_FOR_DEFAULT_FILTER = "maxValuesForDefaultFilter";

    /**
     * Codes returned by getQueryStatus; OK is the only one that does not name a missing or empty
     * part of the query.
     */
    public enum QueryStatus {
        OK,
        MISSING_MEASURE_DIMENSION,
        MISSING_COLUMN_AXIS,
        EMPTY_DIMENSION,
        EMPTY,
        EMPTY_RESULT_AXIS
    }

    /**
     * Returned by getSourceType; isOLAP offers the same distinction as a separate boolean
     * accessor.
     */
    public static enum SourceType {TABULAR, OLAP}

    AdhocMetadata getAdhocData();
    void setAdhocData(AdhocMetadata adhocData);

    QueryStatus getQueryStatus() throws Exception;

    SourceType getSourceType();

    AdhocUnifiedState getState();
    void setState(AdhocUnifiedState state);

    Map getReportParameters();
    void setReportParameters(Map reportParameters);

    WorkingDataSet getWorkingDataSet() throws Exception;

    DataSet getRuntimeDataSet() throws Exception;

    /**
     * The caller supplies the WorkingDataSet to build from, along with a forced flag.
     */
    DimensionDataSet getDimensionDataSet(WorkingDataSet workingDataSet, boolean forced) throws Exception;

    boolean isValid();

    int getDataSetSize();

    void setDataSetSize(int dataSetSize);

    int getMaxReturnedRows();

    void setMaxReturnedRows(int maxReturnedRows);

    boolean hitMaxRows();

    /**
     * One overload takes no argument and one takes an xmlEscape flag; both may throw.
     */
    String getQueryText() throws Exception;

    String getQueryText(boolean xmlEscape) throws Exception;

    List<AdhocField> getFieldList() throws Exception;

    String getQueryLanguage();
    String getQueryNativeString();

    public void setName(String name);

    public boolean wasInterrupted();

    public ExpressionEvaluator getExpressionEvaluator() throws Exception;

    /**
     * gets the values of a field, for filtered values use getFieldValues(String, int, Expression)
     * @param fieldName               field to get values for
     * @return                         list of values
     * @throws Exception               if the values can't be provided
     */
    List<Object> getFieldValues(String fieldName) throws Exception;

    /**
     * Overload that the comment above points to for filtered values; it adds a starting position
     * and a filter Expression.
     */
    List<Object> getFieldValues(String fieldName, int firstResult, Expression filter) throws Exception;

    /**
     * These methods manage the strategy's sub-filters: they reset or initialize the list, update
     * it from a SubFilter, and later merge filters, group them by dimension and resolve cascade
     * sources.
     */
    void resetSubFilters();
    void initSubFilterList();
    public void updateFilters(SubFilter subFilter) throws Exception;

    Expression getDefaultFilter(String colName, String dataType) throws Exception;

    Map<String, List<SubFilter>> getFiltersByDimension() throws Exception;
    public AdhocLevel getFilterLevel(ExpressionEvaluator evaluator, SubFilter filter) throws Exception;
    public List<SubFilterInputControlGenerator.SubFilterMapper> initSubFilterMappers() throws Exception;
    public void mergeFilters(SubFilter newFilter, boolean isCollapsing) throws Exception;
    SubFilter getCascadeSource(AdhocLevel filterLevel) throws Exception;

    /**
     * update the query parameters
     */
    public void updateParameters(Map<String, AdhocParameter> parameters);

    /**
     * A setter and getter pair for whether the max-rows limit also covers aggregate queries.
     */
    public void setApplyMaxRowsToAggregates(boolean doApply);
    public boolean isApplyMaxRowsToAggregates();

    boolean isDisplayNullAsZeroForAggregateValue();

    /**
     * Properties are a string-to-string map; getIntegerProperty returns a boxed Integer, so its
     * result type allows null.
     */
    void setProperties(Map<String, String> props);
    Map<String, String> getProperties();
    String getProperty(String propName);
    Integer getIntegerProperty(String propertyName);


    void setSnapshotEnabled(boolean enabled);

    /**
     * The crosstab expand and collapse operations act on a query level or an axis node path;
     * normalizeState is declared alongside them and may throw.
     */
    void untoggleNodesOnLevel(CrosstabStateDelegate crosstabDelegate, AdhocQueryLevel queryLevel) throws Exception;

    void handleExpandCollapseNode(AdhocQueryAxis axis, String nodePath) throws Exception;

    void handleExpandCollapseLevel(CrosstabStateDelegate ddsAdhocMetadataDeclaration, AdhocQueryLevel queryLevel, boolean expanded) throws Exception;

    void normalizeState() throws Exception;

    /**
     * Maps names to AdhocDDSField, whose properties carry the mapping type and row and column node
     * levels.
     */
    Map<String,AdhocDDSField> getDimensionDataSetMapping();

    public AdhocEngineServiceImpl getAdhocEngine();

    public AdhocField getAggregatedField(AdhocColumn column) throws Exception;

    /**
     * A column has a single-name accessor and an array accessor for aggregate field names, plus
     * one for its aggregate function.
     */
    public String getAggregateFieldName(AdhocColumn column);
    public String getAggregateFunction(AdhocColumn column);
    public String[] getAggregateFieldNames(AdhocColumn column);

    public AdhocColumn getColumnForField(String name);

    /**
     * isAlt is passed as a String rather than a boolean, as in isAggregateFirstFieldCalculation.
     */
    public String getFieldAggregationType(AdhocField field, String isAlt) throws Exception;

    public AdhocField getFieldForName(String fieldName) throws Exception;

    public String getName();

    public boolean isDoGroupQuery();

    public boolean isAggregateFirstFieldCalculation(String fieldName, String isAltString) throws Exception;

    public boolean isDrillThroughEnabled() throws Exception;

    public void initParameters();

    /**
     * Two overloads: one selects by dimension name, the other by data field, level number and
     * member expression.
     */
    AdhocDataStrategy getValueQueryStrategy(String dimensionName) throws Exception;

    public boolean isOLAP();

    List<Expression> getMemberExpressionList(String dimensionUniqueName, int levelNumber, Expression parentNodeExpression) throws Exception;

    public int getMaxFilterValues();

    /**
     * runs aggregate functions on a field.
     * @param fieldName                 field to aggregate
     * @param functions                 functions to run on the field
     * @return                          a list with one value for each function passed in (in the same order)
     * @throws Exception                if a function isn't supported or the operation couldn't be completed
     */
    List<Object> getSummaries(String fieldName, AggregateCreator.Function... functions) throws Exception;
    /**
     * Overload of getSummaries that restricts the rows with a filter Expression; as above, it
     * returns one result per function, in call order.
     */
    List<Object> getSummaries(String fieldName, Expression filter, AggregateCreator.Function... functions) throws Exception;

    /**
     * Groups are applied to a WorkingDataSet passed in by the caller: all groups, one group by
     * name, or the top group.
     */
    public void applyAllGroups(WorkingDataSet workingDataSet);
    public void applyGroup(WorkingDataSet workingDataSet, String groupName);

    void applyTopGroup(WorkingDataSet workingDataSet);

    /**
     * Both query builders take the state as an argument rather than reading getState.
     */
    MultiLevelQuery getMultiLevelQuery(AdhocUnifiedState state);

    MultiAxisQuery getMultiAxisQuery(AdhocUnifiedState state);

    String getValueQueryText() throws Exception;

    AdhocDataStrategy getValueQueryStrategy(String dataFieldName, int levelNumber, Expression memberExpression) throws Exception;

    DataStrategyControl getDataStrategyControl();
}
