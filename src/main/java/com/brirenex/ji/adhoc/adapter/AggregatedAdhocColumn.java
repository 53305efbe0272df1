/*
 * Turns a query-engine aggregated field into a summarized ad hoc column: the constructor copies
 * its id, format and aggregate function onto the column, and setType passes later type changes
 * back to it.
 */
package com.brirenex.ji.adhoc.adapter;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFunction;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryCustomAggregate;

public class AggregatedAdhocColumn extends AdhocColumn {

    private QueryAggregatedField aggregatedField;

    public AggregatedAdhocColumn(final AdhocField field, final QueryAggregatedField aggregatedField) {
        // The name starts as the field id and is replaced by the aggregated field's id only when
        // that id is non-empty.
        super(field, field.getId());

        setMeasure(Field.Kind.MEASURE.equals(field.getKind()));

        setShowSummary(true);

        if (!aggregatedField.getId().isEmpty()) {
            setName(aggregatedField.getId());
        }
        if (!aggregatedField.getFormat().isEmpty()) {
            setMask(aggregatedField.getFormat());
            setFunctionMask(aggregatedField.getFormat());
        }

        //set defaults
        if (!aggregatedField.getAggregateFunctionType().isEmpty()) {
            // This generic function type is overwritten below for a QueryAggregateFunction; a
            // custom aggregate instead stores its expression on the effective field.
            setAggregateFunction(aggregatedField.getAggregateFunctionType());
        }

        if (aggregatedField instanceof QueryCustomAggregate) {
            String aggregateExpression = ((QueryCustomAggregate) aggregatedField).getExpressionString();
            getEffectiveField().setAggregateExpression(aggregateExpression);
        } else if (aggregatedField instanceof QueryAggregateFunction) {
            setAggregateFunction(((QueryAggregateFunction) aggregatedField).getAggregateFunction());
            setAggregateFirstLevelFunction(((QueryAggregateFunction) aggregatedField).getAggregateFirstLevelFunction());
        }

        // Assigned only after the setters above have run, so any setType call made during
        // construction skips resolveReturnType through the null check.
        this.aggregatedField = aggregatedField;
    }

    public AggregatedAdhocColumn(AggregatedAdhocColumn aggregatedColumn) {
        // Clones the field but passes the same aggregatedField instance, so both columns resolve
        // return types on one object.
        this((AdhocField) aggregatedColumn.getField().clone(), aggregatedColumn.aggregatedField);
    }

    @Override
    public void setType(String type) {
        super.setType(type);
        if (aggregatedField != null) {
            aggregatedField.resolveReturnType(type);
        }
    }

    @Override
    public Object clone() {
        AggregatedAdhocColumn clone;
        try {
            clone = (AggregatedAdhocColumn) super.clone();
        } catch (Exception e) {
            // cloning is not expected to fail
            throw new RuntimeException("Unexpected exception during cloning", e);
        }

        // The clone holds the same aggregatedField reference as this column.
        clone.aggregatedField = this.aggregatedField;

        return clone;
    }

    public QueryAggregatedField getAggregatedField() {
        return aggregatedField;
    }
}
