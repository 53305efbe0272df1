/*
 * Static factories that build aggregated query fields from an AggregateCreator function or a
 * custom expression. The enum-based variants all funnel into one aggregate method, which passes
 * the function's constant name as the function string; for example sum(field) becomes new
 * QueryAggregateFunction(field, "Sum"). The two factories without a field argument wrap a freshly
 * created MissingDataSourceField instead of a caller's field.
 */
package com.brirenex.ji.adhoc_engine.query.aggregate;

import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.MissingDataSourceField;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFunction;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryCustomAggregate;

public class Aggregates {

    public static QueryAggregatedField countAll(QueryField field) {
        return aggregate(AggregateCreator.Function.CountAll, field);
    }

    public static QueryAggregatedField countDistinct(QueryField field) {
        return aggregate(AggregateCreator.Function.DistinctCount, field);
    }

    public static QueryAggregatedField sum(QueryField field) {
        return aggregate(AggregateCreator.Function.Sum, field);
    }

    public static QueryAggregatedField average(QueryField field) {
        return aggregate(AggregateCreator.Function.Average, field);
    }

    public static QueryAggregatedField<QueryField> aggregate(AggregateCreator.Function function, QueryField field) {
        return new QueryAggregateFunction(field, function.name());
    }

    /**
     * Same as the two-argument form, but also hands the caller's id to the QueryAggregateFunction.
     */
    public static QueryAggregatedField<QueryField> aggregate(String id, AggregateCreator.Function function, QueryField field) {
        return new QueryAggregateFunction(id, field, function.name());
    }

    //Aggregated field factories on app-query level
    public static QueryAggregateFunction<DataSourceField> aggregate(AggregateCreator.Function function) {
        // Each call creates its own MissingDataSourceField, so the returned aggregates share no
        // field instance.
        return new QueryAggregateFunction(new MissingDataSourceField(), function.name());
    }

    public static QueryCustomAggregate<DataSourceField> aggregate(Expression expression) {
        return new QueryCustomAggregate(new MissingDataSourceField(), expression);
    }

}
