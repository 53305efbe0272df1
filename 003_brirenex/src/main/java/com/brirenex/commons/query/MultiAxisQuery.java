package com.brirenex.commons.query;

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
}
