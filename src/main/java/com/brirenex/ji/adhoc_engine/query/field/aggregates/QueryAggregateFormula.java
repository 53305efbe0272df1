/*
 * Marks an aggregated query field whose aggregate type is reported as the AggregateFormula
 * function name, adding no state of its own to QueryAggregatedField.
 */
package com.brirenex.ji.adhoc_engine.query.field.aggregates;

import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;

public class QueryAggregateFormula<T extends AppField> extends QueryAggregatedField<T> {

    public QueryAggregateFormula(){
        super();
    }

    public QueryAggregateFormula(String id, T field){
        super(id, field);
    }

    public QueryAggregateFormula(T field){
        super(field);
    }

    /**
     * Copy constructor: everything copied lives in the superclass, since this class declares no
     * fields.
     */
    public QueryAggregateFormula(QueryAggregateFormula field){
        super(field);
    }

    @Override
    public String getAggregateFunctionType() {
        return AggregateCreator.Function.AggregateFormula.name();
    }
}
