package com.brirenex.ji.adhoc_engine.query.field;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.Identifiable;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.io.Serializable;
import java.util.Objects;

/**
 * A selected field of a query. It refers to a data source field, directly or through another
 * query field, and may carry its own id and format. Without an id it goes by the name of the data
 * source field; without a format it takes the format of the field it refers to.
 */
public class QueryField implements AppField, SourceFieldRef, DataSourceFieldRef, Identifiable<String>, Formattable, Serializable {
    private static final long serialVersionUID = 1L;

    private AppQuery query;

    private String id;
    private AppField field;
    private String format;

    public QueryField() {
    }

    public QueryField(String id, AppField field) {
        this.id = id;
        this.field = field;
    }

    public QueryField(String id, String format, AppField field) {
        this(id, field);
        this.format = format;
    }

    /**
     * Shares the referenced field with the source; the query is not copied.
     */
    public QueryField(QueryField queryField) {
        this(queryField.id, queryField.format, queryField.field);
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
    public AppField getField() {
        return field;
    }

    public void setField(AppField field) {
        this.field = field;
    }

    @Override
    public String getFormat() {
        if (format == null && field instanceof Formattable) {
            return ((Formattable) field).getFormat();
        }
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * The id, or the name of the data source field when no id is set.
     */
    @Override
    public String getName() {
        return Strings.isNullOrEmpty(getId()) ? getFieldName() : getId();
    }

    /**
     * The name results refer to this field by; the same as getName.
     */
    public String getFieldReference() {
        return getName();
    }

    @Override
    public String getType() {
        return field != null ? field.getType() : null;
    }

    @Override
    public boolean isMeasure() {
        return field != null && field.isMeasure();
    }

    /**
     * The data source field behind this field, following references through other query fields;
     * null when there is none.
     */
    @Override
    public DataSourceField getDataSourceField() {
        if (field instanceof DataSourceField) {
            return (DataSourceField) field;
        }
        if (field instanceof DataSourceFieldRef) {
            return ((DataSourceFieldRef) field).getDataSourceField();
        }
        return null;
    }

    @Override
    public String getFieldName() {
        DataSourceField dataSourceField = getDataSourceField();
        return dataSourceField != null ? dataSourceField.getName() : null;
    }

    @Override
    public void setReferenceId(String newRefName) {
        if (field != null) {
            field.setId(newRefName);
        }
    }

    @Override
    public String getReferenceId() {
        return field != null ? field.getId() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryField that = (QueryField) o;
        return Objects.equals(id, that.id)
                && Objects.equals(field, that.field)
                && Objects.equals(format, that.format);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, field, format);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("format", format)
                .add("field", field)
                .toString();
    }
}
