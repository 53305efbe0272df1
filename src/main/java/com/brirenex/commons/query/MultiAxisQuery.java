package com.brirenex.commons.query;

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
     * The measure of that name, or null.
     */
    AdhocField findMeasure(String measureName);
}
