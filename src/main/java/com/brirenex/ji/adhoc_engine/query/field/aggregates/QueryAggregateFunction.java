/*
 * Holds an aggregated query field together with the name of the aggregate function to apply and an
 * optional first-level function name. The class-level constraint hands each instance to
 * AggregateFunctionDefinitionValidator, which checks the stored name against the known aggregate
 * operators. getAggregateFunctionType returns that same stored name, so the reported type is
 * whatever the caller supplied.
 */
package com.brirenex.ji.adhoc_engine.query.field.aggregates;

import com.google.common.base.Preconditions;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.constraints.CheckAggregateFunctionDefined;

@CheckAggregateFunctionDefined
public class QueryAggregateFunction<T extends AppField> extends QueryAggregatedField<T> {

    // name of the aggregation function
    private String aggregateFunction;

    /**
     * Optional: the constructors that do not take it leave it null.
     */
    private String aggregateFirstLevelFunction;

    public QueryAggregateFunction(){
        super();
        // An empty name is rejected by AggregateFunctionDefinitionValidator, so an instance built
        // this way fails validation.
        aggregateFunction = "";
    }

    public QueryAggregateFunction(String id, T field, String aggregateFunction){
        super(id, field);
        // A null name throws NullPointerException here instead of reaching validation.
        this.aggregateFunction = Preconditions.checkNotNull(aggregateFunction, "Missing aggregate function name.");
    }

    public QueryAggregateFunction(String id, T field, String aggregateFunction,
                                  String aggregateFirstLevelFunction) {

        super(id, field);
        this.aggregateFunction = Preconditions.checkNotNull(aggregateFunction, "Missing aggregate function name.");
        this.aggregateFirstLevelFunction = aggregateFirstLevelFunction;
    }

    public QueryAggregateFunction(T field, String aggregateFunction){
        // Passes a null id to the superclass constructor.
        this(null, field, aggregateFunction);
    }

    public QueryAggregateFunction(T field, String aggregateFunction, String aggregateFirstLevelFunction){
        this(null, field, aggregateFunction, aggregateFirstLevelFunction);
    }

    public QueryAggregateFunction(QueryAggregateFunction<T> aggregatedField){
        super(aggregatedField);

        // Both function names are taken from the source here.
        this.aggregateFunction = aggregatedField.aggregateFunction;
        this.aggregateFirstLevelFunction = aggregatedField.aggregateFirstLevelFunction;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public String getAggregateFirstLevelFunction() {
        return aggregateFirstLevelFunction;
    }

    @Override
    public String getAggregateFunctionType() {
        return aggregateFunction;
    }

}
