/*
 * Pairs one query field with a sort order; a null sort given to the constructor becomes ASCENDING,
 * so getSort never returns null.
 */
package com.brirenex.commons.commonQuery;

import java.io.Serializable;

/**
 * A grouping by one field.
 */
public class BaseGroup<T> implements CommonGroup<T>, Serializable {

    private final CommonQueryField<T> field;
    private final Sort sort;

    public BaseGroup(CommonQueryField<T> field, Sort sort) {
        this.field = field;
        this.sort = sort == null ? Sort.ASCENDING : sort;
    }

    public CommonQueryField<T> getField() {
        return field;
    }

    public Sort getSort() {
        return sort;
    }
}
