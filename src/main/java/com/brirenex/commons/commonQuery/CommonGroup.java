package com.brirenex.commons.commonQuery;

/**
 * A grouping of a query by one field, with the order of its members.
 */
public interface CommonGroup<T> {

    enum Sort {
        ASCENDING,
        DESCENDING
    }

    CommonQueryField<T> getField();

    Sort getSort();
}
