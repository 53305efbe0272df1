/*
 * Marks an aggregated query field that applies no aggregation, reporting the None function name as
 * its type and adding no state to QueryAggregatedField.
 */
package com.brirenex.ji.adhoc_engine.query.field.aggregates;

import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;

public class QueryIgnoredAggregate<T extends AppField> extends QueryAggregatedField<T> {

    public QueryIgnoredAggregate(){
        super();
    }

    public QueryIgnoredAggregate(String id, T field){
        super(id, field);
    }

    public QueryIgnoredAggregate(T field){
        super(field);
    }

    public QueryIgnoredAggregate(QueryIgnoredAggregate field){
        super(field);
    }

    @Override
    public String getAggregateFunctionType() {
        // AggregateFunctionDefinitionValidator also accepts this None name.
        return AggregateCreator.Function.None.name();
    }
}
