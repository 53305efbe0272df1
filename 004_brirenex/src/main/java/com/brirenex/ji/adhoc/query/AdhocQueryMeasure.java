/*
 * Adapts one ad hoc column to a query measure, copying its name at construction. It builds two
 * fields that share that name: a detail field typed by the column's type and an aggregate field
 * typed by its aggregate type.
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

	public AdhocQueryMeasure(AdhocColumn adhocColumn) {
		name = adhocColumn.getName();
		detailField = new BaseField(adhocColumn.getName(), adhocColumn.getType());
		aggregateField = new BaseField(adhocColumn.getName(), adhocColumn.getAggregateType());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Field getDetailField() {
		return detailField;
	}

	@Override
	public Field getAggregateField() {
		return aggregateField;
	}
}
