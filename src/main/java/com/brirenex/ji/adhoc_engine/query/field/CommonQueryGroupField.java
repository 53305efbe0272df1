package com.brirenex.ji.adhoc_engine.query.field;

import com.google.common.base.MoreObjects;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;

import java.util.Objects;

/**
 * A group of a query over a data source field, optionally with a categorizer that buckets the
 * values, such as the year of a date.
 */
public class CommonQueryGroupField extends QueryBaseGroupField {
    private String categorizer;

    public CommonQueryGroupField() {
    }

    public CommonQueryGroupField(String id, DataSourceField field) {
        super(id, field);
    }

    public CommonQueryGroupField(String id, String categorizer, DataSourceField field) {
        super(id, field);
        this.categorizer = categorizer;
    }

    @Override
    public String getCategorizer() {
        return categorizer;
    }

    public void setCategorizer(String categorizer) {
        this.categorizer = categorizer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommonQueryGroupField that = (CommonQueryGroupField) o;
        return Objects.equals(getId(), that.getId())
                && Objects.equals(getField(), that.getField())
                && Objects.equals(getFormat(), that.getFormat())
                && Objects.equals(categorizer, that.categorizer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getField(), getFormat(), categorizer);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .add("categorizer", categorizer)
                .add("format", getFormat())
                .add("field", getField())
                .toString();
    }

    /**
     * The group of all rows: it has no field and gathers the totals over the whole result.
     */
    public static class AllGroup extends CommonQueryGroupField {
        public AllGroup() {
        }
    }
}
