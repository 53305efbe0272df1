/*
 * Sorts by a single field in a given direction. The reference id is the field's own id, so
 * setReferenceId renames the field object itself. Setting the query also passes that query on to
 * the field.
 */
package com.brirenex.ji.adhoc_engine.query.sorting;

import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.AppQueryAware;

/**
 * Specify sorting by a field and sort direction.
 */
public class GenericOrder implements Order {
    private AppQuery query;
    private boolean isAscending;
    private AppField field;

    public GenericOrder(AppField field, boolean isAscending) {
        setField(field);
        setAscending(isAscending);
    }

    @Override
    public boolean isAscending() {
        return isAscending;
    }

    public void setAscending(boolean isAscending) {
        this.isAscending = isAscending;
    }

    @Override
    public AppField getField() {
        return field;
    }

    public void setField(AppField field) {
        this.field = field;
    }

    @Override
    public void setReferenceId(String newRefName) {
        // With no field, a rename does nothing, and getReferenceId returns null.
        if (this.field != null) this.field.setId(newRefName);
    }

    @Override
    public String getReferenceId() {
        if (this.field != null) return this.field.getId();
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GenericOrder{");
        sb.append("field=").append(field);
        sb.append(", isAscending=").append(isAscending);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public AppQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(AppQuery query) {
        this.query = query;
        // The field receives the same query, keeping this order and its field bound to one query.
        AppQueryAwareHelper.setQuery(field, query);
    }
}
