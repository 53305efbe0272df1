package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;

/**
 * A measure of a query: the detail field and the field holding its aggregate.
 */
public interface QueryMeasure {

    String getName();

    Field getDetailField();

    Field getAggregateField();
}
