/*
 * A measure built from one column name, holding two fields under that name: one for detail rows
 * with the column type and one for aggregated rows with the aggregate type.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.QueryMeasure;
import com.brirenex.ji.adhoc.AdhocColumn;

public class AdhocQueryMeasure implements QueryMeasure {

    private String name;
    private BaseField detailField;
    private BaseField aggregateField;

    public AdhocQueryMeasure(String columnName, String type, String aggregateType) {
        this.name = columnName;
        this.detailField = new BaseField(columnName, type);
        this.aggregateField = new BaseField(columnName, aggregateType);
    }

    /**
     * Copies the name, type and aggregate type from the column.
     */
    public AdhocQueryMeasure(AdhocColumn adhocColumn) {
        this(adhocColumn.getName(), adhocColumn.getType(), adhocColumn.getAggregateType());
    }

    public String getName() {
        return name;
    }

    public Field getDetailField() {
        return detailField;
    }

    public Field getAggregateField() {
        return aggregateField;
    }
}
