package com.brirenex.commons.commonQuery;

/**
 * A field of a query kept apart from any data source: its id in the query and what it reads
 * (of type T, e.g. a DomEL field name).
 */
public interface CommonQueryField<T> {

    String getId();

    T getField();
}
