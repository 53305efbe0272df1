/*
 * Decorates another ad hoc data strategy by holding one delegate and forwarding almost every
 * AdhocDataStrategy and InternalDataStrategy call to it unchanged, so a subclass can override just
 * the calls it wants to alter. setWrappedStrategy must be called before any other method. A few
 * methods answer on their own without asking the delegate: isDrillThroughEnabled and isWrap return
 * true, setWrap does nothing, and getFiltersByDimension returns null. The InternalDataStrategy
 * methods reach the delegate through a cast, so they require a delegate that also implements that
 * interface.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.DimensionDataSet;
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

/**
 * Convenience wrapping class for AdhocDataStrategy implementations allowing for modification of 
 * common method overrides but useful for decorators.
 *
 */
public class BaseWrappingDataStrategy implements AdhocDataStrategy, InternalDataStrategy {
    /**
     * Every delegating method dereferences this field, so it must be set before any call. A null
     * value makes each call throw NullPointerException, except isDrillThroughEnabled, setWrap,
     * isWrap and getFiltersByDimension, which never touch it.
     */
    protected AdhocDataStrategy wrappedStrategy;

    /**
     * Leaves wrappedStrategy null, so setWrappedStrategy must be called before the object is used.
     */
    public BaseWrappingDataStrategy() {}

    /**
     * Accepts any value, including null, and can be called again later. Calls made after a
     * replacement go to the new strategy.
     */
    public void setWrappedStrategy(AdhocDataStrategy ads) { wrappedStrategy = ads; }
    /**
     * Returns whichever strategy was last set, or null before setWrappedStrategy is called,
     * letting callers unwrap a decorator chain one level at a time.
     */
    public AdhocDataStrategy getWrappedStrategy() { return wrappedStrategy; }

    @Override
    public AdhocColumn getColumnForField(String fullId) { return wrappedStrategy.getColumnForField(fullId); }

    @Override
    public String getFieldAggregationType(AdhocField field, String alias) throws Exception { return wrappedStrategy.getFieldAggregationType(field, alias); }

    /**
     * The name comes from the delegate, so it reflects whatever setName passed on, not any value
     * stored in this wrapper.
     */
    @Override
    public String getName() { return wrappedStrategy.getName(); }

    @Override
    public boolean isAggregateFirstFieldCalculation(String s, String aggFunction) throws Exception { return wrappedStrategy.isAggregateFirstFieldCalculation(s, aggFunction); }

    @Override
    public AdhocMetadata getAdhocData() { return wrappedStrategy.getAdhocData(); }

    /**
     * The metadata is stored only on the delegate; this wrapper keeps no copy, so getAdhocData
     * returns what the delegate holds after this call.
     */
    @Override
    public void setAdhocData(AdhocMetadata adhocData) { wrappedStrategy.setAdhocData(adhocData); }

    @Override
    public SourceType getSourceType() { return wrappedStrategy.getSourceType(); }

    @Override
    public boolean isValid() { return wrappedStrategy.isValid(); }

    @Override
    public boolean hitMaxRows() { return wrappedStrategy.hitMaxRows(); }

    @Override
    public String getQueryLanguage() { return wrappedStrategy.getQueryLanguage(); }

    /**
     * If wrappedStrategy is null, instanceof is false and the method returns false without
     * throwing, unlike the plain forwarding methods.
     */
    public boolean isOriginalQueryADomainQuery() {
        // Only a directly wrapped CommonDomainDataStrategy is asked. Any other wrapped type yields
        // false.
        if (wrappedStrategy instanceof CommonDomainDataStrategy){
            return ((CommonDomainDataStrategy)wrappedStrategy).isOriginalQueryADomainQuery();
        }
        return false;
    }

    /**
     * Forwards the bean name to the delegate, so getName afterwards reports it from there.
     */
    @Override
    public void setName(String strategyBeanName) { wrappedStrategy.setName(strategyBeanName); }

    @Override
    public boolean wasInterrupted() { return wrappedStrategy.wasInterrupted(); }

    @Override
    public ExpressionEvaluator getExpressionEvaluator() throws Exception { return wrappedStrategy.getExpressionEvaluator(); }

    @Override
    public List<Object> getFieldValues(String fullId) throws Exception { return wrappedStrategy.getFieldValues(fullId); }

    /**
     * Forwarded unchanged, so how maxNumber and a null filterExpression are handled is up to the
     * delegate.
     */
    @Override
    public List<Object> getFieldValues(String fieldToQuery, int maxNumber, Expression filterExpression) throws Exception { return wrappedStrategy.getFieldValues(fieldToQuery, maxNumber, filterExpression); }

    /**
     * Delegates to the wrapped strategy's four-argument overload, passing the queryParams map on.
     */
    @Override
    public List<Object> getFieldValues(String fieldToQuery, int maxNumber, Expression filterExpression, Map<String, Object> queryParams) throws Exception { return wrappedStrategy.getFieldValues(fieldToQuery, maxNumber, filterExpression, queryParams); }

    @Override
    public Map<String, List<SubFilter>> getFiltersByDimension(AdhocState adhocState) throws Exception {
        // Answers null without consulting the wrapped strategy, so callers must handle a null map
        // even when the wrapped strategy would supply filters.
        return null;
    }

    /**
     * This setter and isApplyMaxRowsToAggregates both go to the delegate, so the flag lives there
     * and a replaced delegate brings its own value.
     */
    @Override
    public void setApplyMaxRowsToAggregates(boolean applyToAggregates) { wrappedStrategy.setApplyMaxRowsToAggregates(applyToAggregates); }

    @Override
    public boolean isApplyMaxRowsToAggregates() { return wrappedStrategy.isApplyMaxRowsToAggregates(); }

    @Override
    public boolean isDisplayNullAsZeroForAggregateValue() { return wrappedStrategy.isDisplayNullAsZeroForAggregateValue(); }

    @Override
    public void setProperties(Map<String, String> dataStrategyProperties) { wrappedStrategy.setProperties(dataStrategyProperties); }

    /**
     * The snapshot flag is stored only on the delegate; this class keeps nothing it could read
     * back.
     */
    @Override
    public void setSnapshotEnabled(boolean snapshotEnabled) { wrappedStrategy.setSnapshotEnabled(snapshotEnabled); }

    /**
     * All three expand and collapse operations act through the delegate on the axis passed in;
     * this wrapper keeps no tree state of its own.
     */
    @Override
    public void untoggleNodesOnLevel(AdhocQueryAxis condition, AdhocQueryLevel lowerLevel) throws Exception { wrappedStrategy.untoggleNodesOnLevel(condition, lowerLevel); }

    @Override
    public void handleExpandCollapseNode(AdhocQueryAxis condition, String nodeToToggle) throws Exception { wrappedStrategy.handleExpandCollapseNode(condition, nodeToToggle); }

    @Override
    public void handleExpandCollapseLevel(AdhocQueryAxis condition, AdhocQueryLevel level, boolean expand) throws Exception { wrappedStrategy.handleExpandCollapseLevel(condition, level, expand); }

    @Override
    public AdhocEngineService getAdhocEngine() { return wrappedStrategy.getAdhocEngine(); }

    @Override
    public CategorizationFormatFactory getFormatterFactory() { return wrappedStrategy.getFormatterFactory(); }

    /**
     * Drill through is always enabled.
     *
     * @return always true
     */
    @Override
    public boolean isDrillThroughEnabled() { return true; }

    /**
     * The two single-field getValueQuery overloads map one-to-one onto the delegate's overloads of
     * the same shape.
     */
    @Override
    public Query getValueQuery(String fullId) throws Exception { return wrappedStrategy.getValueQuery(fullId); }

    @Override
    public Query getValueQuery(String fullId, Map<String, Object> queryParams) throws Exception { return wrappedStrategy.getValueQuery(fullId, queryParams); }

    @Override
    public boolean isOLAP() { return wrappedStrategy.isOLAP(); }

    @Override
    public List<Expression> getMemberExpressionList(String fieldToQuery, int maxNumber, Expression filterExpression) throws Exception { return wrappedStrategy.getMemberExpressionList(fieldToQuery, maxNumber, filterExpression); }

    @Override
    public int getMaxFilterValues() { return wrappedStrategy.getMaxFilterValues(); }

    /**
     * Each of the four getSummaries overloads forwards to the overload of the same shape, passing
     * the varargs array through, so an empty functions array reaches the delegate as an empty
     * array.
     */
    @Override
    public List<Object> getSummaries(String fullId, AggregateCreator.Function... functions) throws Exception { return wrappedStrategy.getSummaries(fullId, functions); }

    @Override
    public List<Object> getSummaries(String fullId, Expression expr, AggregateCreator.Function... functions) throws Exception { return wrappedStrategy.getSummaries(fullId, expr, functions); }

    @Override
    public List<Object> getSummaries(String fullId, Map<String, Object> queryParams, AggregateCreator.Function... functions) throws Exception { return wrappedStrategy.getSummaries(fullId, queryParams, functions); }

    @Override
    public List<Object> getSummaries(String fullId, Expression expr, Map<String, Object> queryParams, AggregateCreator.Function... functions) throws Exception { return wrappedStrategy.getSummaries(fullId, expr, queryParams, functions); }

    /**
     * The limited, filtered form of getValueQuery also goes straight to the matching overload,
     * with no defaults filled in here.
     */
    @Override
    public Query getValueQuery(String fieldToQuery, int maxNumber, Expression filterExpression) throws Exception { return wrappedStrategy.getValueQuery(fieldToQuery, maxNumber, filterExpression); }

    /**
     * Properties are read from the delegate, so values given to setProperties on this wrapper show
     * up here because both calls go to the same object.
     */
    @Override
    public Map<String, String> getProperties() { return wrappedStrategy.getProperties(); }

    @Override
    public String getProperty(String key) { return wrappedStrategy.getProperty(key); }

    @Override
    public Integer getIntegerProperty(String key) { return wrappedStrategy.getIntegerProperty(key); }

    @Override
    public DataStrategyControl getDataStrategyControl() { return wrappedStrategy.getDataStrategyControl(); }

    @Override
    public String getValueQueryText(Query valueQuery) throws Exception { return wrappedStrategy.getValueQueryText(valueQuery); }

    /**
     * Each compile overload maps to the delegate overload with the same parameters, so defaults
     * for missing report parameters or paging flags are applied by the delegate, not here.
     */
    @Override
    public CompiledQuery compile(Query queryInput) throws Exception { return wrappedStrategy.compile(queryInput); }

    @Override
    public CompiledQuery compile(Query queryInput, Map<String, Object> reportParameters) throws Exception { return wrappedStrategy.compile(queryInput, reportParameters); }

    @Override
    public CompiledQuery compile(Query queryInput, Map<String, Object> reportParameters, boolean wrapForPaging) throws Exception { return wrappedStrategy.compile(queryInput, reportParameters, wrapForPaging); }

    @Override
    public CompiledQuery compile(Query queryInput, boolean wrapForPaging, boolean isCompiledQueryForRowCount) throws Exception { return wrappedStrategy.compile(queryInput, wrapForPaging, isCompiledQueryForRowCount); }

    /**
     * Initialisation happens only in the delegate; the wrapper does no setup of its own and
     * returns the delegate's result.
     */
    @Override
    public boolean init(){ return wrappedStrategy.init();	}

    /**
     * Requires the wrapped strategy to also implement InternalDataStrategy. Otherwise the cast
     * throws ClassCastException. The same holds for every method below that casts wrappedStrategy.
     */
    @Override
    public List<AdhocField> getFieldList(CompiledQuery cq) throws Exception {
        return ((InternalDataStrategy)wrappedStrategy).getFieldList(cq);
    }

    /**
     * Same cast rule as getFieldList: the runtime data set comes from the delegate's internal
     * view.
     */
    @Override
    public DataSet getRuntimeDataSet(CompiledQuery cq) throws Exception{
        return ((InternalDataStrategy)wrappedStrategy).getRuntimeDataSet(cq);
    }

    @Override
    public WorkingDataSet getWorkingDataSet(CompiledQuery cq) throws Exception {
        return ((InternalDataStrategy)wrappedStrategy).getWorkingDataSet(cq);
    }

    /**
     * The snapshot flag is forwarded to the two-argument overload, so the delegate decides whether
     * a snapshot is used.
     */
    @Override
    public WorkingDataSet getWorkingDataSet(boolean snapshot, CompiledQuery cq) throws Exception {
        return ((InternalDataStrategy)wrappedStrategy).getWorkingDataSet(snapshot, cq);
    }

    @Override
    public DimensionDataSet getDimensionDataSet(WorkingDataSet ds, boolean snapshot, CompiledQuery cq) throws Exception {
        return ((InternalDataStrategy)wrappedStrategy).getDimensionDataSet(ds, snapshot, cq);
    }

    /**
     * The onlyVisible variant goes to the delegate's four-argument overload; the three-argument
     * form above is forwarded separately and does not call this one.
     */
    @Override
    public DimensionDataSet getDimensionDataSet(WorkingDataSet ds, boolean snapshot, CompiledQuery cq, boolean onlyVisible) throws Exception {
        return ((InternalDataStrategy)wrappedStrategy).getDimensionDataSet(ds, snapshot, cq, onlyVisible);
    }

    /**
     * This method declares no checked exceptions, so a failed cast or a null delegate surfaces
     * only as an unchecked exception.
     */
    @Override
    public Map<String, AdhocDDSField> getDimensionDataSetMapping(CompiledQuery cq) {
        return ((InternalDataStrategy)wrappedStrategy).getDimensionDataSetMapping(cq);
    }


    /**
     * The argument is ignored, so isWrap keeps returning true whatever is passed.
     */
    @Override
    public void setWrap(boolean wrap) { }

    /**
     * Returns true whatever the delegate's own isWrap reports, because the delegate is never
     * asked.
     */
    @Override
    public boolean isWrap() { return true; }

    public QueryStatus isValidQuery(Query inputQuery) throws Exception { return wrappedStrategy.isValidQuery(inputQuery); }

    /**
     * The raw Map of report parameters is passed through untyped to the delegate.
     */
    @Override
    public void initSubFilterList(AdhocUnifiedState state, Map reportParameters) throws Exception { wrappedStrategy.initSubFilterList(state, reportParameters); }

    /**
     * The globalChanged flag is passed on, so the delegate decides whether its sub-filters are
     * rebuilt.
     */
    @Override
    public List<SubFilter> getSubFilterList(AdhocUnifiedState adhocState, boolean globalChanged) throws Exception { return wrappedStrategy.getSubFilterList(adhocState, globalChanged); }

    /**
     * Push-down support for a filter source is decided entirely by the delegate.
     */
    @Override
    public boolean canPushDownFilter(SubFilter.Source activeSource) { return wrappedStrategy.canPushDownFilter(activeSource); }

    /**
     * Of the two getDefaultFilter overloads, this one keys on a fully qualified field id plus
     * query parameters; the other keys on a level and a connecting member. Each goes to its own
     * delegate counterpart.
     */
    @Override
    public Expression getDefaultFilter(String fqId, AdhocMetadata adhocData, Map<String, Object> queryParams) throws Exception { return wrappedStrategy.getDefaultFilter(fqId, adhocData, queryParams); }

    @Override
    public Expression getDefaultFilter(String level, String connectingMember, AdhocMetadata adhocData) throws Exception { return wrappedStrategy.getDefaultFilter(level, connectingMember, adhocData); }
}
