/*
 * Holds an immutable id and field reference; toString joins them as "id=field", so id "a1" over
 * field "amount" prints as "a1=amount".
 */
package com.brirenex.commons.commonQuery;

import java.io.Serializable;

/**
 * A query field with an id and what it reads.
 */
public class BaseQueryField<T> implements CommonQueryField<T>, Serializable {

    private final String id;
    private final T field;

    public BaseQueryField(String id, T field) {
        this.id = id;
        this.field = field;
    }

    public String getId() {
        return id;
    }

    public T getField() {
        return field;
    }

    @Override
    public String toString() {
        return id + "=" + field;
    }
}
