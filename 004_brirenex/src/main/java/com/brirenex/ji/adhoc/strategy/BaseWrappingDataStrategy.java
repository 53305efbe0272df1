/*
 * Forwards each AdhocDataStrategy call to the single delegate held in wrappedStrategy and returns
 * its answer unchanged, so a subclass can override only the calls it needs and inherit the rest.
 * The wrapper keeps no state besides that reference: setters such as setState, setAdhocData or
 * setProperties change the delegate, and the matching getters read back from it. The delegate must
 * be set through setWrappedStrategy before any other call, or each forwarding line throws
 * NullPointerException. isOriginalQueryADomainQuery is the one method with its own logic, since it
 * checks the delegate's type before calling it.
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
 * Decorates an implementation of AdhocDataStrategy.
 *
 */
public class BaseWrappingDataStrategy implements AdhocDataStrategy {

    /**
     * The only field; every method except the two accessors below dereferences it, so a null value
     * makes them throw NullPointerException.
     */
    private AdhocDataStrategy wrappedStrategy;

    /**
     * Replacing the delegate at runtime moves all later calls and all delegated state to the new
     * strategy; nothing is copied from the old one.
     */
    public void setWrappedStrategy(AdhocDataStrategy wrappedStrategy) {
        this.wrappedStrategy = wrappedStrategy;
    }

    public AdhocDataStrategy getWrappedStrategy() {
        return wrappedStrategy;
    }

    /**
     * The withParams overload and the no-argument getQueryText further down are forwarded
     * separately, so each keeps whatever difference the delegate gives them.
     */
    public String getQueryText(boolean withParams) throws Exception {
        return wrappedStrategy.getQueryText(withParams);
    }

    public AdhocField getAggregatedField(AdhocColumn measure) throws Exception {
        return wrappedStrategy.getAggregatedField(measure);
    }

    public String getAggregateFieldName(AdhocColumn measure) {
        return wrappedStrategy.getAggregateFieldName(measure);
    }

    public String getAggregateFunction(AdhocColumn measure) {
        return wrappedStrategy.getAggregateFunction(measure);
    }

    public String[] getAggregateFieldNames(AdhocColumn measure) {
        return wrappedStrategy.getAggregateFieldNames(measure);
    }

    public AdhocColumn getColumnForField(String name) {
        return wrappedStrategy.getColumnForField(name);
    }

    public String getFieldAggregationType(AdhocField field, String aggregationType) throws Exception {
        return wrappedStrategy.getFieldAggregationType(field, aggregationType);
    }

    public AdhocField getFieldForName(String name) throws Exception {
        return wrappedStrategy.getFieldForName(name);
    }

    public String getName() {
        return wrappedStrategy.getName();
    }

    public boolean isDoGroupQuery() {
        return wrappedStrategy.isDoGroupQuery();
    }

    public boolean isAggregateFirstFieldCalculation(String string,
            String aggFunction) throws Exception {
        return wrappedStrategy.isAggregateFirstFieldCalculation(string, aggFunction);
    }

    public AdhocMetadata getAdhocData() {
        return wrappedStrategy.getAdhocData();
    }

    /**
     * Written straight into the delegate, so getAdhocData on either object returns the same
     * metadata afterwards.
     */
    public void setAdhocData(AdhocMetadata data) {
        wrappedStrategy.setAdhocData(data);
    }

    public QueryStatus getQueryStatus() throws Exception {
        return wrappedStrategy.getQueryStatus();
    }

    public SourceType getSourceType() {
        return wrappedStrategy.getSourceType();
    }

    public AdhocUnifiedState getState() {
        return wrappedStrategy.getState();
    }

    /**
     * State, report parameters and metadata live only in the delegate, so a caller may configure
     * either the wrapper or the wrapped strategy and see the same result.
     */
    public void setState(AdhocUnifiedState state) {
        wrappedStrategy.setState(state);
    }

    public Map getReportParameters() {
        return wrappedStrategy.getReportParameters();
    }

    public void setReportParameters(Map params) {
        wrappedStrategy.setReportParameters(params);
    }

    public WorkingDataSet getWorkingDataSet() throws Exception {
        return wrappedStrategy.getWorkingDataSet();
    }

    public DataSet getRuntimeDataSet() throws Exception {
        return wrappedStrategy.getRuntimeDataSet();
    }

    public DimensionDataSet getDimensionDataSet(WorkingDataSet wds,
            boolean useFullDataSet) throws Exception {
        return wrappedStrategy.getDimensionDataSet(wds, useFullDataSet);
    }

    public boolean isValid() {
        return wrappedStrategy.isValid();
    }

    public int getDataSetSize() {
        return wrappedStrategy.getDataSetSize();
    }

    /**
     * The row limits are passed through without bounds checks; any range rule on maxRows belongs
     * to the delegate.
     */
    public void setDataSetSize(int maxRows) {
        wrappedStrategy.setDataSetSize(maxRows);
    }

    public int getMaxReturnedRows() {
        return wrappedStrategy.getMaxReturnedRows();
    }

    public void setMaxReturnedRows(int maxRows) {
        wrappedStrategy.setMaxReturnedRows(maxRows);
    }

    public boolean hitMaxRows() {
        return wrappedStrategy.hitMaxRows();
    }

    public String getQueryText() throws Exception {
        return wrappedStrategy.getQueryText();
    }

    public List<AdhocField> getFieldList() throws Exception {
        return wrappedStrategy.getFieldList();
    }

    
    public String getQueryLanguage() {
        return wrappedStrategy.getQueryLanguage();
    }

    /**
     * Only a CommonDomainDataStrategy delegate is asked; any other delegate type, including a
     * further wrapper around one, yields false here.
     */
    public boolean isOriginalQueryADomainQuery() {    	
    	if ( wrappedStrategy instanceof CommonDomainDataStrategy)
    		return ((CommonDomainDataStrategy)wrappedStrategy).isOriginalQueryADomainQuery();
		return false;
	}

	/**
	 * The name goes to the delegate, so getName on the wrapper reports the bean name that was set
	 * on the inner strategy.
	 */
	public void setName(String strategyBeanName) {
        wrappedStrategy.setName(strategyBeanName);
    }

    public boolean wasInterrupted() {
        return wrappedStrategy.wasInterrupted();
    }

    public ExpressionEvaluator getExpressionEvaluator() throws Exception {
        return wrappedStrategy.getExpressionEvaluator();
    }

    public List<Object> getFieldValues(String fieldName)    throws Exception {
        return wrappedStrategy.getFieldValues(fieldName);
    }

    /**
     * Both getFieldValues overloads forward their own arguments; maxNumber and filterExpression
     * reach the delegate unchanged.
     */
    public List<Object> getFieldValues(String fieldName, int maxNumber, Expression filterExpression) throws Exception {
        return wrappedStrategy.getFieldValues(fieldName, maxNumber, filterExpression);
    }

    public void resetSubFilters() {
        wrappedStrategy.resetSubFilters();
    }

    public void initSubFilterList() {
        wrappedStrategy.initSubFilterList();
    }

    public Expression getDefaultFilter(String dimension, String child) throws Exception {
        return wrappedStrategy.getDefaultFilter(dimension, child);
    }

    public Map<String, List<SubFilter>> getFiltersByDimension() throws Exception {
        return wrappedStrategy.getFiltersByDimension();
    }

    public AdhocLevel getFilterLevel(ExpressionEvaluator eval,
            SubFilter filter) throws Exception {
        return wrappedStrategy.getFilterLevel(eval, filter);
    }

    public SubFilter getCascadeSource(AdhocLevel level) throws Exception {
        return wrappedStrategy.getCascadeSource(level);
    }

    public List<SubFilterInputControlGenerator.SubFilterMapper> initSubFilterMappers() throws Exception {
        return wrappedStrategy.initSubFilterMappers();
    }

    /**
     * Filter merging and the isSlice choice are left to the delegate; the wrapper adds no steps
     * before or after the call.
     */
    public void mergeFilters(SubFilter newFilter, boolean isSlice)
            throws Exception {
        wrappedStrategy.mergeFilters(newFilter, isSlice);

    }

    public void updateParameters(Map<String, AdhocParameter> adhocParams) {
        wrappedStrategy.updateParameters(adhocParams);

    }

    public void setApplyMaxRowsToAggregates(
            boolean applyMaxRowsToAggregates) {
        wrappedStrategy.setApplyMaxRowsToAggregates(applyMaxRowsToAggregates);
    }

    public boolean isApplyMaxRowsToAggregates() {
        return wrappedStrategy.isApplyMaxRowsToAggregates();
    }

    public boolean isDisplayNullAsZeroForAggregateValue() {
        return wrappedStrategy.isDisplayNullAsZeroForAggregateValue();    
        
    }

    /**
     * The properties map is handed over as given; getProperty and getIntegerProperty later read
     * from whatever the delegate kept.
     */
    public void setProperties(Map<String, String> dataStrategyProperties) {
        wrappedStrategy.setProperties(dataStrategyProperties);
        
    }

    public void setSnapshotEnabled(boolean snapshotEnabled) {
        wrappedStrategy.setSnapshotEnabled(snapshotEnabled);
    }

    public void untoggleNodesOnLevel(CrosstabStateDelegate crosstabState,
            AdhocQueryLevel lowerLevel) throws Exception {
        wrappedStrategy.untoggleNodesOnLevel(crosstabState, lowerLevel);        
    }

    public void handleExpandCollapseNode(AdhocQueryAxis rowAxis,
            String nodeToToggle) throws Exception {
        wrappedStrategy.handleExpandCollapseNode(rowAxis, nodeToToggle);
        
    }

    public void handleExpandCollapseLevel(CrosstabStateDelegate crosstabState,
            AdhocQueryLevel level, boolean expand) throws Exception {
        wrappedStrategy.handleExpandCollapseLevel(crosstabState, level, expand);
        
    }

    public void normalizeState() throws Exception {
        wrappedStrategy.normalizeState();        
    }

    public Map<String, AdhocDDSField> getDimensionDataSetMapping() {
        return wrappedStrategy.getDimensionDataSetMapping();
    }

    public AdhocEngineServiceImpl getAdhocEngine() {
        return wrappedStrategy.getAdhocEngine();
    }

    /**
     * Forwarded. A wrapped strategy reports drill-through as the delegate answers.
     */
    public boolean isDrillThroughEnabled() throws Exception {
        return wrappedStrategy.isDrillThroughEnabled();
    }


    public void initParameters() {
        wrappedStrategy.initParameters();
        
    }

    /**
     * Returns the delegate's own result, which is not wrapped again, so callers of this overload
     * and the three-argument one get an unwrapped strategy.
     */
    public AdhocDataStrategy getValueQueryStrategy(String fullId)
            throws Exception {
        return wrappedStrategy.getValueQueryStrategy(fullId);
    }

    public String getQueryNativeString() {
        return wrappedStrategy.getQueryNativeString();
    }

    public void updateFilters(SubFilter updatedFilter) throws Exception {
        wrappedStrategy.updateFilters(updatedFilter);
        
    }

    public boolean isOLAP() {
        return wrappedStrategy.isOLAP();
    }

    public List<Expression> getMemberExpressionList(String fieldName,
            int maxNumber, Expression filterExpression) throws Exception {
        return wrappedStrategy.getMemberExpressionList(fieldName, maxNumber, filterExpression);
    }

    public int getMaxFilterValues() {
        return wrappedStrategy.getMaxFilterValues();
    }

    public List<Object> getSummaries(String fieldName,
            AggregateCreator.Function... functions) throws Exception {
        
        // The varargs array of aggregate functions is passed on as a single array; an empty call
        // forwards an empty array.
        return wrappedStrategy.getSummaries(fieldName, functions);
    }

    public List<Object> getSummaries(String fieldName, Expression filter, AggregateCreator.Function... functions) throws Exception {
        return wrappedStrategy.getSummaries(fieldName, filter, functions);
    }

    public void applyAllGroups(WorkingDataSet wds) {
        wrappedStrategy.applyAllGroups(wds);
        
    }

    public void applyGroup(WorkingDataSet wds, String name) {
        wrappedStrategy.applyGroup(wds, name);
        
    }

    public void applyTopGroup(WorkingDataSet wds) {
        wrappedStrategy.applyTopGroup(wds);
        
    }

    /**
     * Both query builders take the state as an argument instead of using the one stored in the
     * delegate, so the caller chooses which state is translated.
     */
    public MultiLevelQuery getMultiLevelQuery(AdhocUnifiedState state) {
        return wrappedStrategy.getMultiLevelQuery(state);
    }

    public MultiAxisQuery getMultiAxisQuery(AdhocUnifiedState state) {
        return wrappedStrategy.getMultiAxisQuery(state);
    }

    public String getValueQueryText() throws Exception {
        return wrappedStrategy.getValueQueryText();
    }

    public AdhocDataStrategy getValueQueryStrategy(String fieldName,
            int maxNumber, Expression filterExpression) throws Exception {
        return wrappedStrategy.getValueQueryStrategy(fieldName, maxNumber, filterExpression);
    }

    public Map<String, String> getProperties() {
        return wrappedStrategy.getProperties();
    }

    public String getProperty(String name) {
        return wrappedStrategy.getProperty(name);
    }

    /**
     * Parsing of the property into an Integer, and the result for a missing or non-numeric value,
     * depend on the delegate.
     */
    public Integer getIntegerProperty(String name) {
        return wrappedStrategy.getIntegerProperty(name);
    }
    
    //In this case we delegate
    public DataStrategyControl getDataStrategyControl(){    	
       return wrappedStrategy.getDataStrategyControl();
    }

}
