/*
 * Builds an aggregate query field either from a query-engine aggregated field or from an existing
 * ad hoc column, keeping a reference to the aggregated field when one exists. The first
 * constructor copies the aggregated field's name, field name, format and function; the column
 * constructor copies the column's effective field's type, expressions and aggregate settings.
 * Whenever the reference is set, setAggregateType passes each new aggregate type to the aggregated
 * field's resolveReturnType. Clones hold the same aggregated field.
 */
package com.brirenex.ji.adhoc.adapter;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.query.AdhocQueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFunction;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryCustomAggregate;

public class AggregatedAdhocQueryField extends AdhocQueryField {

    private QueryAggregatedField aggregatedField;

    public AggregatedAdhocQueryField(final AdhocField original, final QueryAggregatedField aggregatedField) {
        super(original);
        setAggregate(true);
        // The id comes from the aggregated field's name and the name from its field name.
        setId(aggregatedField.getName());
        setName(aggregatedField.getFieldName());
        if (!aggregatedField.getFormat().isEmpty()) {
            setAggregateMask(aggregatedField.getFormat());
        }
        if (!aggregatedField.getAggregateFunctionType().isEmpty()) {
            // For a QueryAggregateFunction this generic type is replaced by its specific function
            // a few lines below.
            setAggregateFunction(aggregatedField.getAggregateFunctionType());
        }
        if (aggregatedField instanceof QueryCustomAggregate) {
            setAggregateExpression(((QueryCustomAggregate) aggregatedField).getExpressionString());
        } else if (aggregatedField instanceof QueryAggregateFunction) {
            setAggregateFunction(((QueryAggregateFunction) aggregatedField).getAggregateFunction());
            setAggregateFirstLevelFunction(((QueryAggregateFunction) aggregatedField).getAggregateFirstLevelFunction());
        }
        this.aggregatedField = aggregatedField;
    }

    /**
     * Leaves aggregatedField null, so setAggregateType does not reach any aggregated field.
     */
    public AggregatedAdhocQueryField(final AdhocField original) {
        super(original);
    }

    public AggregatedAdhocQueryField(AdhocColumn adhocColumn) {
        final AdhocField effectiveField = adhocColumn.getEffectiveField();

        setId(adhocColumn.getName());
        setName(adhocColumn.getFieldName());

        // The column's type comes first; the lines below replace it for calculated fields or only
        // fill it in when it is null.
        setType(adhocColumn.getType());

        setAggregate(true);

        // calculated fields use the aggregate type when it is available
        if (adhocColumn.getField().isCalculated()) {
            if (effectiveField.getAggregateType() != null) {
                setType(effectiveField.getAggregateType());
            }
        } else if (getType() == null) {
            // A non-calculated field falls back to the effective field's type only when the column
            // has none.
            setType(effectiveField.getType());
        }

        setExpression(effectiveField.getExpression());

        // aggregatedField is still null here, because it is only set at the end, so this call does
        // not resolve any return type.
        setAggregateType(effectiveField.getAggregateType());
        setAggregateFunction(effectiveField.getAggregateFunction());
        setAggregateExpression(effectiveField.getAggregateExpression());
        setAggregateFirstLevelExpression(effectiveField.getAggregateFirstLevelExpression());

        // The match ignores case: a function whose lowercase form contains timebalance also
        // becomes the first-level function, while a null or any other function takes the effective
        // field's own first-level function.
        if (effectiveField.getAggregateFunction() != null && effectiveField.getAggregateFunction().toLowerCase().contains("timebalance")) {
            setAggregateFirstLevelFunction(effectiveField.getAggregateFunction());
        } else {
            setAggregateFirstLevelFunction(effectiveField.getAggregateFirstLevelFunction());
        }
        setAggregateArg(effectiveField.getAggregateArg());
        setDisplay(adhocColumn.getFieldDisplay());

        // A mask from an aggregated column is treated as the aggregate mask; masks from other
        // columns go to the plain mask.
        if (adhocColumn instanceof AggregatedAdhocColumn) {
            setAggregateMask(adhocColumn.getMask());
        } else {
            setMask(adhocColumn.getMask());
        }

        if (adhocColumn instanceof AggregatedAdhocColumn) {
            aggregatedField = ((AggregatedAdhocColumn) adhocColumn).getAggregatedField();
        }
    }

    @Override
    public void setAggregateType(String aggregateType) {
        // Passes the type on to the aggregated field, when one is set, so its return type follows
        // the aggregate type.
        super.setAggregateType(aggregateType);
        if (aggregatedField != null) {
            aggregatedField.resolveReturnType(aggregateType);
        }
    }

    @Override
    public Object clone() {
        AggregatedAdhocQueryField clone;
        try {
            clone = (AggregatedAdhocQueryField) super.clone();
        } catch (Exception e) {
            // cloning is not expected to fail
            throw new RuntimeException("unexpected exception cloning", e);
        }

        // The clone holds the same aggregatedField reference as this field.
        clone.aggregatedField = this.aggregatedField;

        return clone;
    }

    @Override
    public void copy(final AdhocField e) {
        super.copy(e);
        if (e instanceof AggregatedAdhocQueryField) {
            ((AggregatedAdhocQueryField) e).aggregatedField = this.aggregatedField;
        }
    }

    @Override
    public String toString() {
        // Lists the field's display and aggregate properties; aggregatedField is not part of the
        // output.
        final StringBuilder sb = new StringBuilder("AggregatedAdhocQueryField{");
        sb.append("displayId='").append(getDisplayId()).append('\'');
        sb.append(", mask='").append(getMask()).append('\'');
        sb.append(", maskId='").append(getMaskId()).append('\'');
        sb.append(", aggregateFunction='").append(getAggregateFunction()).append('\'');
        sb.append(", aggregateArg='").append(getAggregateArg()).append('\'');
        sb.append(", aggregateType='").append(getAggregateType()).append('\'');
        sb.append(", aggregateMask='").append(getAggregateMask()).append('\'');
        sb.append(", description='").append(getDescription()).append('\'');
        sb.append(", display='").append(getDisplay()).append('\'');
        sb.append(", kind=").append(getKind());
        sb.append(", sortStatus=").append(getSortStatus());
        sb.append(", visible=").append(isVisible());
        sb.append(", group='").append(getGroup()).append('\'');
        sb.append(", aggregate=").append(isAggregate());
        sb.append(", expression='").append(getExpression()).append('\'');
        sb.append(", calculated=").append(isCalculated());
        sb.append(", name='").append(getName()).append('\'');
        sb.append(", id='").append(getId()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
