/*
 * Base for group fields, holding an id, a data source field, a format and the owning query. Name,
 * type, measure flag and field name are read from the data source field, and fall back to null or
 * false when none is set. setReferenceId and getReferenceId act on the data source field's id, not
 * on this group's own id.
 */
package com.brirenex.ji.adhoc_engine.query.field;

import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

abstract public class QueryBaseGroupField implements QueryGroupField {
    private AppQuery query;

    private String id;
    private DataSourceField field;
    private String format;

    public QueryBaseGroupField() {
    }

    public QueryBaseGroupField(String id, DataSourceField field) {
        this.id = id;
        this.field = field;
    }

    @Override
    public AppQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(AppQuery query) {
        this.query = query;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public DataSourceField getField() {
        return field;
    }

    public void setField(DataSourceField field) {
        this.field = field;
    }

    @Override
    public String getFormat() {
        return format;
    }

    /**
     * Returns this, so the format can be chained right after construction.
     */
    public QueryBaseGroupField setFormat(String format) {
        this.format = format;
        return this;
    }

    @Override
    public String getName() {
        // The id wins whenever it is non-null, even if it is empty. Only a null id falls back to
        // the data source field name, which can also be null.
        return getId() != null ? getId() : getFieldName();
    }

    @Override
    public String getType() {
        return hasDataSourceField() ? getField().getType() : null;
    }

    @Override
    public boolean isMeasure() {
        // A group with no data source field counts as a dimension, not a measure.
        return hasDataSourceField() ? getField().isMeasure() : false;
    }


    // Delegation methods

    @Override
    public DataSourceField getDataSourceField() {
        return getField();
    }

    @Override
    public void setReferenceId(String newRefName) {
        DataSourceField field = getField();
        if (field != null){
            // Renames the DataSourceField object itself, so any other holder of that same object
            // sees the new id.
            field.setId(newRefName);
        }
    }

    @Override
    public String getReferenceId() {
        AppField field = getField();
        if (field != null){
            return field.getId();
        }
        return null;
    }

    @Override
    public String getFieldName() {
        if (!hasDataSourceField()) {
            return null;
        }
        return getField().getName();
    }

    /**
     * Goes through getDataSourceField, so a subclass that overrides that method also changes this
     * check.
     */
    private boolean hasDataSourceField() {
        return getDataSourceField() != null;
    }

}
