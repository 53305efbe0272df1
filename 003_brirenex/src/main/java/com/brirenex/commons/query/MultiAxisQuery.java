package com.brirenex.commons.query;

import com.brirenex.commons.adhoc.AdhocField;

import com.brirenex.commons.adhoc.AdhocField;

import java.util.List;

/**
 * A query with row and column axes (crosstab).
 */
public interface MultiAxisQuery extends Query {

    List<QueryAxis> getAxes();

    QueryAxis getRowAxis();

    QueryAxis getColumnAxis();

    boolean isHideAllForSingleMember();

    boolean getHideEmptyRows();

    /**
     * @return the measure with the given name on the measures level of an axis, or null
     */
    AdhocField findMeasure(String measureName);

    /**
     * The measure of that name, or null.
     */
    AdhocField findMeasure(String measureName);
}
